/*
 * In-memory index built from a ValueIndexSpec: value to extension names, and back.
 */
package run.halo.app.extension.index;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import run.halo.app.extension.Extension;

class ValueIndex<E extends Extension, K extends Comparable<K>> implements Index<E, K> {

    private final ValueIndexSpec<E, K> spec;

    /**
     * The keys are kept sorted, and a TreeMap with natural ordering rejects null, so the spec's
     * values must be non-null.
     */
    private final Map<K, Set<String>> namesByKey = new TreeMap<>();

    /**
     * The reverse map lets a name's entries be removed without scanning every value.
     */
    private final Map<String, Set<K>> keysByName = new HashMap<>();

    ValueIndex(ValueIndexSpec<E, K> spec) {
        this.spec = spec;
    }

    @Override
    public K parseKey(String text) {
        return spec.parser().apply(text);
    }

    /**
     * A copy is returned, so later changes do not show through. An unknown value gives an empty
     * set.
     */
    @Override
    public synchronized Set<String> getObjectNames(K key) {
        return Set.copyOf(namesByKey.getOrDefault(key, Set.of()));
    }

    @Override
    public synchronized Set<String> getIndexedObjectNames() {
        return Set.copyOf(keysByName.keySet());
    }

    synchronized void put(E extension) {
        var name = extension.getMetadata().getName();
        // Old values are dropped first: a post tagged {a, b} and put again with {b, c} loses a and
        // gains c.
        remove(name);
        var keys = spec.values().apply(extension);
        // With no values, the name is left out of this index entirely, which is what IsNull relies
        // on.
        if (keys == null || keys.isEmpty()) {
            return;
        }
        for (var key : keys) {
            put(name, key);
        }
    }

    synchronized void remove(String name) {
        var keys = keysByName.remove(name);
        if (keys != null) {
            keys.forEach(key -> {
                var names = namesByKey.get(key);
                // Both maps are kept in step, and a value whose last name leaves is dropped.
                names.remove(name);
                if (names.isEmpty()) {
                    namesByKey.remove(key);
                }
            });
        }
    }

    synchronized IndexSnapshot dump() {
        var entries = new TreeMap<String, List<String>>();
        keysByName.forEach((name, keys) ->
            entries.put(name, keys.stream().map(String::valueOf).toList()));
        return new IndexSnapshot(spec.name(), entries);
    }

    synchronized void load(IndexSnapshot snapshot) {
        namesByKey.clear();
        keysByName.clear();
        // A name with an empty list in the snapshot ends up unindexed.
        snapshot.entries().forEach((name, keys) ->
            keys.forEach(text -> put(name, parseKey(text))));
    }

    synchronized void clear() {
        namesByKey.clear();
        keysByName.clear();
    }

    /**
     * Unlike the public put, this adds without removing the name's old values; callers clear first
     * when they need to.
     */
    private void put(String name, K key) {
        namesByKey.computeIfAbsent(key, ignored -> new TreeSet<>()).add(name);
        keysByName.computeIfAbsent(name, ignored -> new TreeSet<>()).add(key);
    }
}
