/*
 * Store names: every extension of a kind is stored as prefix + "/" + name, the prefix being
 * /registry/{group}/{plural}, or /registry/{plural} for the empty group.
 */
package run.halo.app.extension;

import org.springframework.util.StringUtils;

public final class ExtensionStoreUtil {

    private ExtensionStoreUtil() {
    }

    public static String buildStoreNamePrefix(Scheme scheme) {
        var group = scheme.groupVersionKind().group();
        return StringUtils.hasText(group) ? "/registry/" + group + "/" + scheme.plural()
            : "/registry/" + scheme.plural();
    }

    public static String buildStoreName(Scheme scheme, String name) {
        return buildStoreNamePrefix(scheme) + "/" + name;
    }
}
