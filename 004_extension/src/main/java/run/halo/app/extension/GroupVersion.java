/*
 * An API group and version; the empty group is written as the version alone.
 */
package run.halo.app.extension;

import org.springframework.util.StringUtils;

public record GroupVersion(String group, String version) {

    /** Parses "group/version", or "version" for the empty group. */
    public static GroupVersion parseAPIVersion(String apiVersion) {
        if (!StringUtils.hasText(apiVersion)) {
            throw new IllegalArgumentException("API version must not be blank");
        }
        var slash = apiVersion.indexOf('/');
        if (slash < 0) {
            return new GroupVersion("", apiVersion);
        }
        if (slash == 0 || slash != apiVersion.lastIndexOf('/')
            || slash == apiVersion.length() - 1) {
            throw new IllegalArgumentException("Invalid API version " + apiVersion);
        }
        return new GroupVersion(apiVersion.substring(0, slash), apiVersion.substring(slash + 1));
    }

    @Override
    public String toString() {
        return StringUtils.hasText(group) ? group + "/" + version : version;
    }
}
