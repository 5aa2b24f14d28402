/*
 * Holds the indices of every extension kind and answers list conditions from them.
 */
package run.halo.app.extension.index;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.springframework.stereotype.Component;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.index.query.Condition;

@Component
public class IndexEngine {

    /** Present for every extension, so it lists them all. */
    public static final String NAME_INDEX = "metadata.name";

    /**
     * Each engine creates and owns its own manager.
     */
    private final IndicesManager indicesManager = new DefaultIndicesManager();

    public IndicesManager getIndicesManager() {
        return indicesManager;
    }

    /** Names of the extensions of the type that the options match. */
    public <E extends Extension> Set<String> retrieve(Class<E> type, ListOptions options) {
        // This throws IllegalStateException if the type is not marked ready within 30 seconds.
        indicesManager.awaitReady(type);
        var indices = indicesManager.get(type);
        var condition = options == null ? null : options.getCondition();
        // With no options or no condition, the result is every name in the metadata.name index.
        return condition == null ? index(indices, NAME_INDEX).getIndexedObjectNames()
            : evaluate(indices, condition);
    }

    private static <E extends Extension> Set<String> evaluate(Indices<E> indices,
        Condition condition) {
        return switch (condition) {
            case Condition.Equal equal -> find(indices, equal.field(), Set.of(equal.value()));
            case Condition.In in -> find(indices, in.field(), in.values());
            // Extensions whose value is null or empty have no entry in the field's index, so every
            // name minus the field's indexed names is the set lacking a value. For example, all
            // {a, b, c} minus indexed {a} gives {b, c}.
            case Condition.IsNull isNull -> {
                var names = new HashSet<>(index(indices, NAME_INDEX).getIndexedObjectNames());
                names.removeAll(index(indices, isNull.field()).getIndexedObjectNames());
                yield names;
            }
            case Condition.And and -> {
                Set<String> names = null;
                for (var part : and.conditions()) {
                    var matched = evaluate(indices, part);
                    if (names == null) {
                        // The first result is copied because retainAll changes the set it is
                        // called on.
                        names = new HashSet<>(matched);
                    } else {
                        // The parts are intersected: {a, b} and {b, c} give {b}.
                        names.retainAll(matched);
                    }
                }
                // An And with no parts matches every name.
                yield names == null ? index(indices, NAME_INDEX).getIndexedObjectNames() : names;
            }
        };
    }

    private static <E extends Extension, K extends Comparable<K>> Set<String> find(
        Indices<E> indices, String field, Collection<String> values) {
        // An unknown field throws IllegalArgumentException.
        Index<E, K> index = index(indices, field);
        var names = new HashSet<String>();
        // The names for all values are unioned. Each text value goes through the spec's parser, so
        // a value the parser cannot read fails the query.
        values.forEach(value -> names.addAll(index.getObjectNames(index.parseKey(value))));
        return names;
    }

    private static <E extends Extension, K extends Comparable<K>> Index<E, K> index(
        Indices<E> indices, String field) {
        Index<E, K> index = indices.getIndex(field);
        if (index == null) {
            throw new IllegalArgumentException("No index for field " + field);
        }
        return index;
    }
}
