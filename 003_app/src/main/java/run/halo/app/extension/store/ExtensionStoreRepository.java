/*
 * Rows of the extensions table.
 */
package run.halo.app.extension.store;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ExtensionStoreRepository extends R2dbcRepository<ExtensionStore, String> {

    /**
     * Derived query for the rows whose name begins with the prefix. MigrationServiceImpl passes a
     * kind's store-name prefix plus "/" to reload that kind's rows.
     */
    Flux<ExtensionStore> findAllByNameStartingWith(String prefix);

    Mono<Integer> deleteByNameAndVersion(String name, Long version);
}
