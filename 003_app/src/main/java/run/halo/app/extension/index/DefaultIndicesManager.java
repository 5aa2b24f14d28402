/*
 * Keeps the Indices of every registered extension kind, and whether each is ready for queries.
 */
package run.halo.app.extension.index;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import run.halo.app.extension.Extension;

class DefaultIndicesManager implements IndicesManager {

    /**
     * This is how long awaitReady waits for a type before giving up.
     */
    private static final long READY_TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    /**
     * The concurrent map lets get and remove read it without the monitor.
     */
    private final Map<Class<? extends Extension>, Indices<?>> indices = new ConcurrentHashMap<>();

    /**
     * The ready set is a plain HashSet, and every access to it happens under this object's
     * monitor.
     */
    private final Set<Class<? extends Extension>> ready = new HashSet<>();

    @Override
    public <E extends Extension> void add(Class<E> type, List<ValueIndexSpec<E, ?>> indexSpecs) {
        // A second add for the same type throws and leaves the first Indices in place.
        if (indices.putIfAbsent(type, new DefaultIndices<>(indexSpecs)) != null) {
            throw new IllegalStateException("Indices of " + type.getName() + " already exist");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends Extension> Indices<E> get(Class<E> type) {
        var found = (Indices<E>) indices.get(type);
        if (found == null) {
            throw new IllegalArgumentException("No indices for " + type.getName());
        }
        return found;
    }

    @Override
    public synchronized void awaitReady(Class<? extends Extension> type) {
        // The loop recomputes the time left because wait can return early, for example when
        // another type's markReady calls notifyAll. A waiter woken after 12 s waits the remaining
        // 18 s.
        var deadline = System.currentTimeMillis() + READY_TIMEOUT_MILLIS;
        while (!ready.contains(type)) {
            var remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0) {
                throw new IllegalStateException("Indices of " + type.getName() + " not ready");
            }
            try {
                // wait releases the monitor, which lets markReady enter and add the type.
                wait(remaining);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted waiting for indices", e);
            }
        }
    }

    @Override
    public synchronized void markBuilding(Class<? extends Extension> type) {
        // Until markReady is called again, awaitReady for this type blocks.
        ready.remove(type);
    }

    @Override
    public synchronized void markReady(Class<? extends Extension> type) {
        ready.add(type);
        // notifyAll wakes every waiter, and each one checks again for its own type.
        notifyAll();
    }

    @Override
    public <E extends Extension> void remove(Class<E> type) {
        // The type stops being ready under the lock, while its indices are closed outside it.
        synchronized (this) {
            ready.remove(type);
        }
        var removed = indices.remove(type);
        if (removed != null) {
            try {
                removed.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void close() {
        // A ConcurrentHashMap key set allows keys to be removed while it is being iterated.
        indices.keySet().forEach(this::remove);
    }
}
