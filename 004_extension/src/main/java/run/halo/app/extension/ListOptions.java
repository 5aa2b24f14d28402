/*
 * Conditions that listed extensions must all meet; null means every extension of the type.
 */
package run.halo.app.extension;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.jspecify.annotations.Nullable;

import run.halo.app.extension.index.query.Condition;
import run.halo.app.extension.index.query.Queries;

@Data
public class ListOptions {

    private @Nullable Condition condition;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final List<Condition> conditions = new ArrayList<>();

        /** Adds a condition that must hold as well. */
        public Builder andQuery(Condition condition) {
            conditions.add(condition);
            return this;
        }

        /** Adds a condition on an indexed field; like andQuery, every condition must hold. */
        public Builder fieldQuery(Condition condition) {
            return andQuery(condition);
        }

        public ListOptions build() {
            var options = new ListOptions();
            if (!conditions.isEmpty()) {
                options.setCondition(conditions.size() == 1 ? conditions.getFirst()
                    : Queries.and(conditions));
            }
            return options;
        }
    }
}
