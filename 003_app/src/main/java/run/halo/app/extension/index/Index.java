/*
 * One field index of an extension kind: the names of the extensions per value.
 */
package run.halo.app.extension.index;

import java.util.Set;

import run.halo.app.extension.Extension;

public interface Index<E extends Extension, K extends Comparable<K>> {

    /** Reads a value written as text. */
    K parseKey(String text);

    /** Names of the extensions that have the value. */
    Set<String> getObjectNames(K key);

    /** Names of the extensions that have any value. */
    Set<String> getIndexedObjectNames();
}
