/*
 * Contract for one extension type's indices, kept current by insert, update and delete; they can
 * be dumped to a snapshot, and a false restore makes the caller rebuild.
 */
package run.halo.app.extension.index;

import java.io.Closeable;

import run.halo.app.extension.Extension;

public interface Indices<E extends Extension> extends Closeable {

    void insert(E extension);

    void update(E extension);

    void delete(E extension);

    IndicesSnapshot dump();

    boolean restore(IndicesSnapshot dump);

    <K extends Comparable<K>> Index<E, K> getIndex(String name);
}
