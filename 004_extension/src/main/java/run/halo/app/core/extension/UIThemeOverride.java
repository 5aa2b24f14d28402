/*
 * Token overrides applied on top of the UI theme with the same name.
 */
package run.halo.app.core.extension;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(group = "ui.halo.run", version = "v1alpha1", kind = "UIThemeOverride",
    plural = "uithemeoverrides", singular = "uithemeoverride")
public class UIThemeOverride extends AbstractExtension {

    private UIThemeOverrideSpec spec;

    @Data
    public static class UIThemeOverrideSpec {

        private UITheme.Tokens tokens;
    }
}
