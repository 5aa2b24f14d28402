/*
 * Reads and writes extensions in the store. fetch is empty for a missing name; create fails with
 * DuplicateNameException on a taken name and turns metadata.generateName into a unique name;
 * update and delete fail with OptimisticLockingFailureException when metadata.version is stale.
 */
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface ReactiveExtensionClient {

    <E extends Extension> Mono<E> fetch(Class<E> type, String name);

    /** Lists every extension of the type that the options match, in the given order. */
    <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort);

    <E extends Extension> Mono<E> create(E extension);

    <E extends Extension> Mono<E> update(E extension);

    /** Deletes the extension and returns it with its deletion timestamp set. */
    <E extends Extension> Mono<E> delete(E extension);
}
