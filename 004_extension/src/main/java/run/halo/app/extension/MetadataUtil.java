/*
 * Null-safe access to metadata maps.
 */
package run.halo.app.extension;

import java.util.Map;

public final class MetadataUtil {

    private MetadataUtil() {
    }

    /**
     * Returns the extension's own annotations map, or an immutable empty map when metadata or
     * annotations are null, so writes to the result can fail.
     */
    public static Map<String, String> nullSafeAnnotations(Extension extension) {
        var metadata = extension.getMetadata();
        return metadata == null || metadata.getAnnotations() == null ? Map.of()
            : metadata.getAnnotations();
    }
}
