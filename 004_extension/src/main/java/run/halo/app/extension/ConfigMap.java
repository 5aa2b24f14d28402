/*
 * Key-value settings stored as an extension of the core group.
 */
package run.halo.app.extension;

import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "", version = "v1alpha1", kind = "ConfigMap", plural = "configmaps",
    singular = "configmap")
public class ConfigMap extends AbstractExtension {

    private Map<String, String> data;
}
