/*
 * Coordinates tracked extension-store writes with index lifecycle work, keyed by store-name
 * prefixes. Each tracked write holds a Lease in active. freeze marks a prefix frozen, refuses new
 * leases under it, and waits until no active lease matches; it holds the read side of lifecycles
 * throughout, so invalidateAll can wait for every freeze to end by briefly taking the write side.
 * Per-prefix State records three things: whether the indices were initialized, whether a published
 * checkpoint has been consumed, and any reason that forbids reuse. This object's monitor guards
 * all of it and is also the condition that freeze waits on and release notifies.
 */
package run.halo.app.extension.index;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;
import org.springframework.transaction.NoTransactionException;
import org.springframework.transaction.reactive.TransactionSynchronization;
import org.springframework.transaction.reactive.TransactionSynchronizationManager;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.store.ExtensionStoreRepository;

/** Tracks store writes and prevents lifecycle work from racing with tracked transactions. */
@Component
public class IndexSnapshotWriteBarrier {
    /** Context key marking store writes whose index maintenance is tracked. */
    public static final String INDEXED_WRITE =
        IndexSnapshotWriteBarrier.class.getName() + ".indexed";

    /**
     * Each frozen lifecycle holds the read side; only invalidateAll takes the write side, and only
     * to wait for those lifecycles.
     */
    private final ReentrantReadWriteLock lifecycles = new ReentrantReadWriteLock();
    private final Map<String, State> states = new HashMap<>();
    /**
     * At most one lifecycle operation may hold a given prefix at a time.
     */
    private final Set<String> frozen = new HashSet<>();
    private final Set<Lease> active = new HashSet<>();
    /**
     * Global reason that makes every prefix non-reusable; nothing in this class clears it once it
     * is set.
     */
    private String invalidationReason;

    /** Prevents any saved snapshot from being reused. */
    public synchronized void invalidate() {
        invalidationReason = "database restoration or unknown index state";
    }

    public synchronized boolean isReusable() {
        // With no states yet, allMatch is true, so only the global reason counts.
        return invalidationReason == null
            && states.values().stream().allMatch(state -> state.reason == null);
    }

    synchronized boolean isReusable(String prefix) {
        return invalidationReason == null && state(prefix).reason == null;
    }

    synchronized boolean isInitialized(String prefix) {
        return state(prefix).initialized;
    }

    synchronized void initialized(String prefix) {
        var state = state(prefix);
        state.initialized = true;
        // initialize has already deleted the checkpoint row, so the state starts consumed and the
        // next writes need not delete it again.
        state.consumed = true;
        state.reason = null;
    }

    synchronized boolean hasCheckpoint(String prefix) {
        // True from the start of a publication until the next committed tracked write under the
        // prefix.
        return state(prefix).initialized && !state(prefix).consumed;
    }

    synchronized void checkpointPublicationStarted(String prefix) {
        // Clearing consumed makes every later tracked write under the prefix delete the checkpoint
        // rows before it runs; see invalidateCheckpoint.
        state(prefix).consumed = false;
    }

    synchronized void invalidate(String prefix, String reason) {
        state(prefix).reason = reason;
    }

    synchronized String reason(String prefix) {
        return invalidationReason != null ? invalidationReason : state(prefix).reason;
    }

    /** Invalidates all snapshots and waits for running index lifecycle operations to finish. */
    public Mono<Void> invalidateAll() {
        // The global reason is set first; taking and releasing the write lock then blocks until
        // every freeze holding the read side has closed. The work runs on boundedElastic because
        // the lock wait blocks.
        return Mono.fromRunnable(() -> {
                invalidate();
                lifecycles.writeLock().lock();
                lifecycles.writeLock().unlock();
            })
            .subscribeOn(Schedulers.boundedElastic())
            .then();
    }

    Gate freeze(String prefix, Duration timeout) throws InterruptedException {
        // Taken before the monitor so invalidateAll can wait on this lifecycle; lockInterruptibly
        // lets an interrupted thread give up.
        lifecycles.readLock().lockInterruptibly();
        var added = false;
        try {
            synchronized (this) {
                // A second freeze for the same prefix fails at once instead of waiting.
                if (!frozen.add(prefix)) {
                    throw new IllegalStateException("Concurrent index lifecycle for " + prefix);
                }
                added = true;
                var deadline = System.nanoTime() + timeout.toNanos();
                // wait releases the monitor, so active leases can still call release, which
                // notifies; acquire refuses new matching leases during the wait.
                while (active.stream().anyMatch(lease -> matches(prefix, lease.name))) {
                    var remaining = deadline - System.nanoTime();
                    if (remaining <= 0) {
                        invalidate(prefix, "timed out while draining transactions");
                        throw new IllegalStateException(
                            "Timed out draining index writes for " + prefix);
                    }
                    // Example: 0.4 ms remaining converts to 0 ms, and wait(0) would wait without
                    // limit, so at least 1 ms is used.
                    wait(Math.max(1, Duration.ofNanos(remaining).toMillis()));
                }
            }
            return new Gate(prefix);
        } catch (RuntimeException | InterruptedException e) {
            synchronized (this) {
                if (added) {
                    frozen.remove(prefix);
                }
            }
            lifecycles.readLock().unlock();
            throw e;
        }
    }

    /**
     * Returned by a successful freeze; close unfreezes the prefix and releases the read lock, so
     * it must be closed exactly once.
     */
    final class Gate implements AutoCloseable {
        private final String prefix;

        Gate(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public void close() {
            synchronized (IndexSnapshotWriteBarrier.this) {
                frozen.remove(prefix);
            }
            lifecycles.readLock().unlock();
        }
    }

    /**
     * Runs a store operation while holding a lease for name. With an active transaction
     * synchronization, the lease is released only after the transaction completes; otherwise it is
     * released when the Mono completes, errors or is cancelled.
     */
    public <T> Mono<T> track(String name, ExtensionStoreRepository repository, Supplier<Mono<T>>
        operation) {
        return Mono.deferContextual(context -> Mono.usingWhen(
            Mono.fromSupplier(() -> acquire(name)),
            lease -> TransactionSynchronizationManager.forCurrentTransaction()
                .filter(TransactionSynchronizationManager::isSynchronizationActive)
                .doOnNext(manager -> {
                    manager.registerSynchronization(new TransactionSynchronization() {
                        @Override
                        public Mono<Void> afterCompletion(int status) {
                            return Mono.fromRunnable(() -> {
                                // An unknown outcome always forbids reuse; a rollback does so only
                                // if the operation had emitted a result; a commit marks matching
                                // states consumed.
                                if (status == STATUS_UNKNOWN) {
                                    lease.invalidate("transaction completion is unknown");
                                } else if (status == STATUS_ROLLED_BACK && lease.storeEmitted) {
                                    lease.invalidate("transaction rolled back after a store result");
                                } else if (status == STATUS_COMMITTED) {
                                    lease.consumed();
                                }
                                lease.release();
                            });
                        }
                    });
                    // From here on, only the afterCompletion hook releases this lease, and the
                    // usingWhen cleanups skip it.
                    lease.transactional = true;
                })
                .thenReturn(true)
                .onErrorResume(NoTransactionException.class, ignored -> Mono.just(false))
                .flatMap(ignored -> {
                    // A write outside a synchronized transaction, or without INDEXED_WRITE=true in
                    // the subscriber context, records a reason on every matching prefix at once.
                    if (!lease.transactional
                        || !context.getOrDefault(INDEXED_WRITE, false)) {
                        lease.invalidate("store write without tracked index maintenance");
                    }
                    // Checkpoint rows are deleted before the operation runs, so a write that
                    // reaches the store never leaves a matching checkpoint behind.
                    return invalidateCheckpoint(name, repository)
                        .then(Mono.defer(operation))
                        .doOnNext(result -> lease.storeEmitted = true);
                }),
            lease -> lease.releaseUnlessTransactional(),
            (lease, error) -> lease.releaseUnlessTransactional(),
            lease -> lease.releaseUnlessTransactional()));
    }

    private synchronized Lease acquire(String name) {
        // New writes under a frozen prefix are refused rather than queued, so a freeze never waits
        // on writes that start after it.
        if (frozen.stream().anyMatch(prefix -> matches(prefix, name))) {
            throw new IllegalStateException("Index lifecycle is draining writes for " + name);
        }
        var lease = new Lease(name);
        active.add(lease);
        return lease;
    }

    private Mono<Void> invalidateCheckpoint(String name, ExtensionStoreRepository repository) {
        synchronized (this) {
            // The deletion is skipped only when at least one state matches and every matching
            // state is consumed; with no matching state, the rows are deleted anyway.
            var matching = states.entrySet().stream()
                .filter(entry -> matches(entry.getKey(), name))
                .toList();
            if (!matching.isEmpty()
                && matching.stream().allMatch(entry -> entry.getValue().consumed)) {
                return Mono.empty();
            }
        }
        var checkpoints = new ArrayList<String>();
        // Example: /registry/a/b yields the checkpoints for /registry/a and then /registry; the
        // loop stops at index 0, so no checkpoint is derived for an empty prefix.
        for (var end = name.lastIndexOf('/'); end > 0; end = name.lastIndexOf('/', end - 1)) {
            checkpoints.add(IndexSnapshotManager.checkpointName(name.substring(0, end)));
        }
        // A name with no '/' after its first character yields no rows to delete.
        return checkpoints.isEmpty() ? Mono.empty() : repository.deleteAllById(checkpoints);
    }

    private State state(String prefix) {
        return states.computeIfAbsent(prefix, ignored -> new State());
    }

    private static boolean matches(String prefix, String name) {
        // The trailing separator keeps prefix /a/b from matching the name /a/bc/x.
        return name.startsWith(prefix + "/");
    }

    /**
     * initialized means the indices were built or restored in this run; consumed means no
     * published checkpoint awaits deletion; a non-null reason forbids reuse.
     */
    private static class State {
        boolean initialized;
        boolean consumed;
        String reason;
    }

    private class Lease {
        final String name;
        final AtomicBoolean released = new AtomicBoolean();
        /**
         * True once an afterCompletion hook has been registered for this lease.
         */
        boolean transactional;
        /**
         * Volatile because it is set from the operation's signals and read in the transaction
         * completion callback, which may run on another thread.
         */
        volatile boolean storeEmitted;

        Lease(String name) {
            this.name = name;
        }

        void invalidate(String reason) {
            // Only prefixes that already have a State are marked; prefixes without one are left
            // unaffected.
            synchronized (IndexSnapshotWriteBarrier.this) {
                states.forEach((prefix, state) -> {
                    if (IndexSnapshotWriteBarrier.matches(prefix, name)) {
                        state.reason = reason;
                    }
                });
            }
        }

        void consumed() {
            synchronized (IndexSnapshotWriteBarrier.this) {
                states.forEach((prefix, state) -> {
                    if (IndexSnapshotWriteBarrier.matches(prefix, name)) {
                        state.consumed = true;
                    }
                });
            }
        }

        Mono<Void> releaseUnlessTransactional() {
            return Mono.fromRunnable(() -> {
                if (!transactional) {
                    release();
                }
            });
        }

        void release() {
            // compareAndSet makes the release happen once even if it is reached twice; notifyAll
            // wakes any freeze calls waiting for active to drain.
            if (released.compareAndSet(false, true)) {
                synchronized (IndexSnapshotWriteBarrier.this) {
                    active.remove(this);
                    IndexSnapshotWriteBarrier.this.notifyAll();
                }
            }
        }
    }
}
