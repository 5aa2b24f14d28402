/*
 * Immutable payload describing the starting UI theme for one surface. It holds the effective
 * appearance, the light and dark theme names, and token maps keyed by appearance. It also carries
 * the normalized system config, the stored user preference and, optionally, the selectable theme
 * descriptors.
 */
package run.halo.app.infra.ui;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

import run.halo.app.core.extension.UITheme;
import run.halo.app.infra.SystemSetting;

public record UIThemeBootstrap(
    String surface,
    boolean allowUserAppearance,
    boolean allowUserTheme,
    String appearance,
    String lightTheme,
    String darkTheme,
    Map<String, Map<String, String>> tokens,
    SystemSetting.UIThemeSettings config,
    UIThemePreference preference,
    List<UIThemeDescriptor> themes
) {

    public record UIThemePreference(SurfacePreference console, SurfacePreference uc) {
    }

    /**
     * Unknown fields in stored preference JSON are ignored, so extra keys don't fail
     * deserialization.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public record SurfacePreference(String appearance, String lightTheme, String darkTheme) {
    }

    public record UIThemeDescriptor(
        String name,
        String displayName,
        boolean builtin,
        boolean userSelectable,
        UITheme.Appearance appearance,
        String pluginName,
        boolean overridden,
        Map<String, Map<String, String>> tokens
    ) {
    }
}
