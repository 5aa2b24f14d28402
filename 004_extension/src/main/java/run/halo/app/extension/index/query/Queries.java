/*
 * Builds conditions on indexed fields such as metadata.name.
 */
package run.halo.app.extension.index.query;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

public final class Queries {

    private Queries() {
    }

    public static Condition equal(String field, String value) {
        return new Condition.Equal(field, value);
    }

    public static Condition in(String field, Collection<String> values) {
        // Copying into a LinkedHashSet drops duplicates but keeps first-seen order, so [a, b, a]
        // becomes {a, b}.
        return new Condition.In(field, new LinkedHashSet<>(values));
    }

    public static Condition isNull(String field) {
        return new Condition.IsNull(field);
    }

    public static Condition and(List<Condition> conditions) {
        // List.copyOf stores an immutable copy and throws on null elements, so later changes to
        // the caller's list do not reach the condition.
        return new Condition.And(List.copyOf(conditions));
    }
}
