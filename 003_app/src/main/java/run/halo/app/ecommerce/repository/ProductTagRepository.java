/*
 * Spring Data R2DBC repository for ProductTag. It combines derived lookups by slug,
 * case-insensitive name and ID sets with the aggregated count queries of
 * ProductTagRepositoryCustom.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductTag;

@Repository
public interface ProductTagRepository
    extends R2dbcRepository<ProductTag, Long>, ProductTagRepositoryCustom {

    Mono<ProductTag> findBySlug(String slug);

    Mono<ProductTag> findByNameIgnoreCase(String name);

    /**
     * Leaves out the tag with the given ID, so a tag being updated does not clash with its own
     * name.
     */
    Mono<ProductTag> findByNameIgnoreCaseAndIdNot(String name, Long id);

    Flux<ProductTag> findByIdIn(Collection<Long> ids);

    Flux<ProductTag> findBySlugIn(Collection<String> slugs);
}
