/*
 * Keeps one Indices per extension type, registered by add from value index specs and dropped by
 * remove, along with per-type building and ready markers.
 */
package run.halo.app.extension.index;

import java.io.Closeable;
import java.util.List;

import run.halo.app.extension.Extension;

public interface IndicesManager extends Closeable {

    <E extends Extension> void add(Class<E> type, List<ValueIndexSpec<E, ?>> indexSpecs);

    <E extends Extension> Indices<E> get(Class<E> type);

    void awaitReady(Class<? extends Extension> type);

    void markBuilding(Class<? extends Extension> type);

    void markReady(Class<? extends Extension> type);

    <E extends Extension> void remove(Class<E> type);
}
