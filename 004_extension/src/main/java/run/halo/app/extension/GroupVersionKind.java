/*
 * The group, version and kind of an extension class, read from its @GVK.
 */
package run.halo.app.extension;

public record GroupVersionKind(String group, String version, String kind) {

    public static GroupVersionKind fromExtension(Class<? extends Extension> type) {
        var gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("Missing @GVK on " + type.getName());
        }
        return new GroupVersionKind(gvk.group(), gvk.version(), gvk.kind());
    }

    public GroupVersion groupVersion() {
        return new GroupVersion(group, version);
    }
}
