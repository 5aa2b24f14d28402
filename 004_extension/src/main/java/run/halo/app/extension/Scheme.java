/*
 * A registered extension kind: its class, group-version-kind and plural resource name.
 */
package run.halo.app.extension;

public record Scheme(Class<? extends Extension> type, GroupVersionKind groupVersionKind,
                     String plural) {

    public static Scheme buildFromType(Class<? extends Extension> type) {
        var gvk = type.getAnnotation(GVK.class);
        if (gvk == null) {
            throw new IllegalArgumentException("Missing @GVK on " + type.getName());
        }
        return new Scheme(type, GroupVersionKind.fromExtension(type), gvk.plural());
    }
}
