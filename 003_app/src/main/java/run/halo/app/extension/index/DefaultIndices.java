/*
 * The indices of one extension kind, one ValueIndex per spec. restore loads a snapshot into new
 * indices and swaps them in only when every index of the snapshot matches a spec.
 */
package run.halo.app.extension.index;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import run.halo.app.extension.Extension;

/**
 * Every change, dump and restore holds this object's lock. getIndex reads the volatile map without
 * it, and so sees either the old map or a fully loaded one.
 */
class DefaultIndices<E extends Extension> implements Indices<E> {

    /**
     * The specs are copied, and their order becomes the iteration order of every index map.
     */
    private final List<ValueIndexSpec<E, ?>> specs;

    private volatile Map<String, ValueIndex<E, ?>> indices;

    DefaultIndices(List<ValueIndexSpec<E, ?>> specs) {
        this.specs = List.copyOf(specs);
        this.indices = create();
    }

    @Override
    public synchronized void insert(E extension) {
        // ValueIndex.put first drops the name's old values, so insert also serves as update.
        indices.values().forEach(index -> index.put(extension));
    }

    @Override
    public synchronized void update(E extension) {
        insert(extension);
    }

    @Override
    public synchronized void delete(E extension) {
        indices.values().forEach(index -> index.remove(extension.getMetadata().getName()));
    }

    @Override
    public synchronized IndicesSnapshot dump() {
        return new IndicesSnapshot(indices.values().stream().map(ValueIndex::dump).toList());
    }

    @Override
    public synchronized boolean restore(IndicesSnapshot dump) {
        // When a snapshot holds two indices with the same name, the first is kept.
        var saved = dump.indices().stream()
            .collect(Collectors.toMap(IndexSnapshot::name, snapshot -> snapshot, (a, b) -> a));
        var restored = create();
        // A snapshot with a missing or extra index name is rejected, and the current indices stay
        // in place. For example, specs {metadata.name, spec.slug} against a snapshot holding only
        // metadata.name returns false.
        if (!saved.keySet().equals(restored.keySet())) {
            return false;
        }
        // The snapshot is loaded into fresh indices and swapped in only afterwards, so readers
        // never see a half-loaded map.
        restored.forEach((name, index) -> index.load(saved.get(name)));
        this.indices = restored;
        return true;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K extends Comparable<K>> Index<E, K> getIndex(String name) {
        return (Index<E, K>) indices.get(name);
    }

    @Override
    public synchronized void close() {
        // The indices are cleared in place; the map itself is kept.
        indices.values().forEach(ValueIndex::clear);
    }

    private Map<String, ValueIndex<E, ?>> create() {
        var created = new LinkedHashMap<String, ValueIndex<E, ?>>();
        specs.forEach(spec -> created.put(spec.name(), newIndex(spec)));
        return created;
    }

    /**
     * This binds the spec's wildcard value type to K so that a ValueIndex can be constructed from
     * it.
     */
    private static <E extends Extension, K extends Comparable<K>> ValueIndex<E, K> newIndex(
        ValueIndexSpec<E, K> spec) {
        return new ValueIndex<>(spec);
    }
}
