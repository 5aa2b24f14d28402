/*
 * Base class of the extension kinds: apiVersion and kind are taken from the class's @GVK when an
 * instance is created.
 */
package run.halo.app.extension;

import lombok.Data;

@Data
public abstract class AbstractExtension implements Extension {

    private String apiVersion;

    private String kind;

    private Metadata metadata;

    protected AbstractExtension() {
        var gvk = getClass().getAnnotation(GVK.class);
        if (gvk != null) {
            this.apiVersion = new GroupVersion(gvk.group(), gvk.version()).toString();
            this.kind = gvk.kind();
        }
    }
}
