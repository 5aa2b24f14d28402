/*
 * A query on indexed fields of an extension kind, answered by the index engine.
 */
package run.halo.app.extension.index.query;

import java.util.List;
import java.util.Set;

public sealed interface Condition {

    /** The field's value equals value. */
    record Equal(String field, String value) implements Condition {
    }

    /** The field's value is one of values. */
    record In(String field, Set<String> values) implements Condition {
    }

    /** The field has no value. */
    record IsNull(String field) implements Condition {
    }

    /** Every condition holds. */
    record And(List<Condition> conditions) implements Condition {
    }
}
