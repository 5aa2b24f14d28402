/*
 * The extension client over the extensions table. Every store write runs inside a transaction
 * through IndexSnapshotWriteBarrier.track with INDEXED_WRITE set, and keeps the kind's indices
 * current in the same step; committed changes are then handed to the watchers. Lists are answered
 * from the indices, then read from the rows and sorted in memory.
 */
package run.halo.app.extension;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.extension.exception.InvalidExtensionException;
import run.halo.app.extension.index.IndexEngine;
import run.halo.app.extension.index.IndexSnapshotWriteBarrier;
import run.halo.app.extension.store.ExtensionStoreRepository;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Watchers are held in a copy-on-write list, so a watcher can be added while another write is
 * notifying them. Each notification walks the list as it stood when that notification began.
 */
@Component
public class ReactiveExtensionClientImpl implements ReactiveExtensionClient {

    /**
     * Rows are keyed by the store name that ExtensionStoreUtil.buildStoreName forms from the
     * scheme and the extension name, not by the bare name.
     */
    private final ExtensionStoreRepository repository;

    private final SchemeManager schemeManager;

    /**
     * Its IndicesManager must already hold indices for a type before that type is written or
     * listed, because DefaultIndicesManager.get throws IllegalArgumentException for an
     * unregistered type.
     */
    private final IndexEngine indexEngine;

    private final IndexSnapshotWriteBarrier barrier;

    private final TransactionalOperator transactionalOperator;

    private final ExtensionConverter converter;

    /**
     * The validators are looked up again on every create and update, and only those whose supports
     * accepts the runtime class run.
     */
    private final ObjectProvider<ExtensionValidator> validators;

    private final List<Watcher> watchers = new CopyOnWriteArrayList<>();

    public ReactiveExtensionClientImpl(ExtensionStoreRepository repository,
        SchemeManager schemeManager, IndexEngine indexEngine, IndexSnapshotWriteBarrier barrier,
        TransactionalOperator transactionalOperator, ExtensionConverter converter,
        ObjectProvider<ExtensionValidator> validators) {
        this.repository = repository;
        this.schemeManager = schemeManager;
        this.indexEngine = indexEngine;
        this.barrier = barrier;
        this.transactionalOperator = transactionalOperator;
        this.converter = converter;
        this.validators = validators;
    }

    /** Adds a watcher that receives every committed add, update and delete. */
    public void watch(Watcher watcher) {
        // Watchers are called in the order they were added, on whichever thread emits the write's
        // result, so a slow watcher delays the caller's Mono.
        watchers.add(watcher);
    }

    @Override
    public <E extends Extension> Mono<E> fetch(Class<E> type, String name) {
        // Mono.fromSupplier delays the scheme lookup until subscription, so an unknown type
        // arrives as an error signal rather than a thrown exception. A missing row yields an empty
        // Mono, because reactive findById completes empty.
        return Mono.fromSupplier(() -> schemeManager.get(type))
            .flatMap(scheme -> repository.findById(ExtensionStoreUtil.buildStoreName(scheme, name)))
            .map(store -> converter.toExtension(type, store));
    }

    @Override
    public <E extends Extension> Flux<E> listAll(Class<E> type, ListOptions options, Sort sort) {
        // The index lookup runs on the subscribing thread and may wait up to 30 seconds for the
        // type's indices to be marked ready (DefaultIndicesManager.awaitReady).
        return Mono.fromSupplier(() -> {
                var scheme = schemeManager.get(type);
                // The index holds bare names, so each one is turned back into a store id.
                // findAllById skips ids that have no row and does not promise any order, which is
                // why the results are sorted afterwards; with Sort.unsorted() the comparator
                // returns 0 and the rows keep the order they arrived in.
                return indexEngine.retrieve(type, options).stream()
                    .map(name -> ExtensionStoreUtil.buildStoreName(scheme, name))
                    .toList();
            })
            .flatMapMany(repository::findAllById)
            .map(store -> converter.toExtension(type, store))
            .sort(comparator(sort));
    }

    /**
     * The caller's extension is changed in place: its name, apiVersion, kind, version and
     * timestamps are set here.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <E extends Extension> Mono<E> create(E extension) {
        // Mono.defer repeats the name generation and validation on every subscription, and turns
        // an exception from a validator into an error signal.
        return Mono.defer(() -> {
            var type = (Class<E>) extension.getClass();
            var scheme = schemeManager.get(type);
            var metadata = extension.getMetadata();
            if (metadata == null) {
                return Mono.error(invalid(scheme, "metadata", "must not be null"));
            }
            if (!StringUtils.hasText(metadata.getName())) {
                if (!StringUtils.hasText(metadata.getGenerateName())) {
                    return Mono.error(invalid(scheme, "metadata.name", "must not be blank"));
                }
                // A generateName of "post-" gives a name such as "post-" followed by five
                // lowercase alphanumerics. A clash is not retried; it fails as a duplicate below.
                metadata.setName(metadata.getGenerateName()
                    + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase());
            }
            // prepare overwrites whatever apiVersion and kind the caller set with the values from
            // the scheme.
            prepare(scheme, extension);
            // The version is cleared so the new extension starts with none, the state that
            // ExtensionStore treats as a row to insert.
            metadata.setVersion(null);
            metadata.setCreationTimestamp(Instant.now());
            metadata.setDeletionTimestamp(null);
            // Validation runs after the defaults are filled in, so validators see the final name,
            // kind and timestamps.
            validate(type, extension);
            var store = converter.toStore(scheme, extension);
            // The index insert runs inside the tracked transaction once save emits. Any
            // DataIntegrityViolationException from the write is reported as a duplicate, for
            // example "Post hello already exists". Watchers hear of the add only after the
            // transactional Mono emits.
            return write(store.getName(), () -> repository.save(store)
                .map(saved -> {
                    var created = converter.toExtension(type, saved);
                    indexEngine.getIndicesManager().get(type).insert(created);
                    return created;
                }))
                .onErrorMap(DataIntegrityViolationException.class,
                    e -> new DuplicateNameException(
                        scheme.groupVersionKind().kind() + " " + metadata.getName()
                            + " already exists"))
                .doOnNext(created -> watchers.forEach(watcher -> watcher.onAdd(created)));
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Extension> Mono<E> update(E extension) {
        return Mono.defer(() -> {
            var type = (Class<E>) extension.getClass();
            var scheme = schemeManager.get(type);
            var metadata = extension.getMetadata();
            // A null metadata is also reported against metadata.name.
            if (metadata == null || !StringUtils.hasText(metadata.getName())) {
                return Mono.error(invalid(scheme, "metadata.name", "must not be blank"));
            }
            // The version is the row version the caller read. Spring Data's @Version check on save
            // rejects a stale one with OptimisticLockingFailureException.
            if (metadata.getVersion() == null) {
                return Mono.error(new OptimisticLockingFailureException(
                    "Version of " + metadata.getName() + " is required for an update"));
            }
            prepare(scheme, extension);
            validate(type, extension);
            // The old copy is read outside the write transaction. It is the value watchers receive
            // as the previous state, and a missing row becomes NotFoundException.
            return fetch(type, metadata.getName())
                .switchIfEmpty(Mono.error(() -> notFound(scheme, metadata.getName())))
                .flatMap(old -> {
                    // The timestamps are kept by the store, whatever the caller sends.
                    metadata.setCreationTimestamp(old.getMetadata().getCreationTimestamp());
                    metadata.setDeletionTimestamp(old.getMetadata().getDeletionTimestamp());
                    var store = converter.toStore(scheme, extension);
                    // DefaultIndices.update puts the name again, which replaces all of its
                    // previous index values. Watchers get the old and new copies only after the
                    // transaction emits.
                    return write(store.getName(), () -> repository.save(store)
                        .map(saved -> {
                            var updated = converter.toExtension(type, saved);
                            indexEngine.getIndicesManager().get(type).update(updated);
                            return updated;
                        }))
                        .doOnNext(updated ->
                            watchers.forEach(watcher -> watcher.onUpdate(old, updated)));
                });
        });
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Extension> Mono<E> delete(E extension) {
        return Mono.defer(() -> {
            var type = (Class<E>) extension.getClass();
            var scheme = schemeManager.get(type);
            var metadata = extension.getMetadata();
            // delete reads the metadata without checking it and uses only the name and version the
            // caller holds.
            var storeName = ExtensionStoreUtil.buildStoreName(scheme, metadata.getName());
            return write(storeName, () -> repository.deleteByNameAndVersion(storeName,
                    metadata.getVersion())
                .flatMap(count -> {
                    // A count of 0 is ambiguous, so existsById tells the cases apart. For example,
                    // with the row at version 3 and the caller sending 2, the row still exists, so
                    // the version is reported as stale; with no row, the result is
                    // NotFoundException.
                    if (count == 0) {
                        return repository.existsById(storeName)
                            .flatMap(exists -> Mono.error(exists
                                ? new OptimisticLockingFailureException("Version of "
                                + metadata.getName() + " is stale")
                                : notFound(scheme, metadata.getName())));
                    }
                    // The deletion time is set on the caller's object after the row is gone, so
                    // both the caller and the watchers see when it was removed.
                    metadata.setDeletionTimestamp(Instant.now());
                    // Index entries are removed by name alone.
                    indexEngine.getIndicesManager().get(type).delete(extension);
                    return Mono.just(extension);
                }))
                .doOnNext(deleted -> watchers.forEach(watcher -> watcher.onDelete(deleted)));
        });
    }

    /** Runs one store write in a transaction, tracked by the barrier as an indexed write. */
    private <T> Mono<T> write(String storeName, Supplier<Mono<T>> operation) {
        // contextWrite reaches everything upstream, so the INDEXED_WRITE flag is visible to both
        // the transaction and the barrier's tracked operation. The transaction wraps the barrier,
        // so the barrier's work rolls back with the write.
        return transactionalOperator.transactional(barrier.track(storeName, repository, operation))
            .contextWrite(context -> context.put(IndexSnapshotWriteBarrier.INDEXED_WRITE, true));
    }

    private static void prepare(Scheme scheme, Extension extension) {
        extension.setApiVersion(scheme.groupVersionKind().groupVersion().toString());
        extension.setKind(scheme.groupVersionKind().kind());
    }

    private void validate(Class<? extends Extension> type, Extension extension) {
        // orderedStream follows Spring's @Order and Ordered ordering. A validator rejects an
        // extension by throwing, which stops the remaining validators.
        validators.orderedStream()
            .filter(validator -> validator.supports(type))
            .forEach(validator -> validator.validate(extension));
    }

    private static InvalidExtensionException invalid(Scheme scheme, String field,
        String message) {
        return new InvalidExtensionException(scheme.groupVersionKind(), field, message);
    }

    private static NotFoundException notFound(Scheme scheme, String name) {
        return new NotFoundException(scheme.groupVersionKind().kind() + " " + name + " not found");
    }

    /** Orders by the sort's property paths, such as metadata.creationTimestamp; nulls last. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <E extends Extension> Comparator<E> comparator(Sort sort) {
        // The comparator starts with one that treats every pair as equal, and each order is
        // chained after it. For example, sorting by creationTimestamp descending and then by name
        // ascending puts the newest first and breaks ties by name.
        Comparator<E> comparator = (a, b) -> 0;
        for (var order : sort) {
            Comparator<Comparable> values = Comparator.nullsLast(Comparator.naturalOrder());
            // BeanWrapperImpl resolves nested paths through getters, and the value is cast to
            // Comparable, so the property must hold comparable values such as String or Instant.
            Comparator<E> next = Comparator.comparing(
                extension -> (Comparable) new BeanWrapperImpl(extension)
                    .getPropertyValue(order.getProperty()),
                order.isAscending() ? values : values.reversed());
            comparator = comparator.thenComparing(next);
        }
        return comparator;
    }
}
