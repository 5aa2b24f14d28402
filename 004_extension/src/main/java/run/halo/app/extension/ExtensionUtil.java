/*
 * Helpers for deletion state and the default list order.
 */
package run.halo.app.extension;

import org.springframework.data.domain.Sort;

import run.halo.app.extension.index.query.Condition;
import run.halo.app.extension.index.query.Queries;

public final class ExtensionUtil {

    private ExtensionUtil() {
    }

    /** Matches extensions without a deletion timestamp. */
    public static Condition notDeleting() {
        return Queries.isNull("metadata.deletionTimestamp");
    }

    /** Oldest first, then by name. */
    public static Sort defaultSort() {
        return Sort.by("metadata.creationTimestamp", "metadata.name");
    }

    public static boolean isDeleted(Extension extension) {
        return extension.getMetadata() != null
            && extension.getMetadata().getDeletionTimestamp() != null;
    }
}
