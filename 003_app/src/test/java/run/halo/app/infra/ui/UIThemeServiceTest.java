/*
 * Unit tests for UIThemeService, with the extension client and the system config fetcher replaced
 * by Mockito mocks. given() stubs the uiTheme settings, the theme list, an empty override list and
 * alice's preference ConfigMap, so each test sets the service's inputs itself. theme() builds a
 * UITheme with a name, display name, appearance and an optional label set to true. The tests cover
 * theme ordering and fallback, falling back to empty defaults when inputs fail, when a user
 * preference may override the settings, and which tokens sanitizeTokens keeps.
 */
package run.halo.app.infra.ui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UITheme;
import run.halo.app.core.extension.UITheme.Appearance;
import run.halo.app.core.extension.UIThemeOverride;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting.UIThemeSettings;
import run.halo.app.infra.utils.JsonUtils;

import tools.jackson.databind.json.JsonMapper;

/**
 * The rules UIThemeService decides by, fed through a mocked extension client.
 */
class UIThemeServiceTest {

    final ReactiveExtensionClient client = mock(ReactiveExtensionClient.class);

    final SystemConfigFetcher fetcher = mock(SystemConfigFetcher.class);

    /**
     * A real UIThemeService running over the mocks, with a plain Jackson JsonMapper.
     */
    final UIThemeService service =
        new UIThemeService(client, fetcher, JsonMapper.builder().build());

    @Test
    void themesAreOrderedAndMissingOrUnfitThemesFallBack() {
        // hidden is marked not user-selectable, and it is left out of the expected list below, so
        // such a theme is not offered.
        var hidden = theme("hidden", "B", Appearance.BOTH, null);
        hidden.getSpec().setUserSelectable(false);
        given("""
                {"console": {"lightTheme": "missing", "darkTheme": "ocean"}}""",
            List.of(theme("plugin-a", "A", Appearance.BOTH, "plugin.halo.run/plugin-name"),
                theme("zed", "Zed", Appearance.BOTH, null),
                theme("ocean", "Ocean", Appearance.LIGHT, null),
                hidden,
                theme("built", "Z-built", Appearance.BOTH, "ui.halo.run/builtin"),
                theme("apple", "apple", Appearance.BOTH, null),
                theme("default", "Default", Appearance.LIGHT, null)),
            null);

        // The third argument asks for the theme list to be included in the result.
        var bootstrap = service.getBootstrap("console", "", true).block();

        // Expected order traced from the data: default first, then the builtin-labelled theme,
        // then the rest by display name ignoring case (apple, Ocean, Zed), and the plugin-labelled
        // theme last even though its display name is A.
        assertThat(bootstrap.themes()).extracting(UIThemeBootstrap.UIThemeDescriptor::name)
            .containsExactly("default", "built", "apple", "ocean", "zed", "plugin-a");
        // light: missing falls back to default; dark: ocean and default are light-only, so the
        // first theme in order that supports dark is taken.
        assertThat(bootstrap.lightTheme()).isEqualTo("default");
        assertThat(bootstrap.darkTheme()).isEqualTo("built");
    }

    @Test
    void eachInputFallsBackToDefaultsOnError() {
        // Every input fails: the settings and both lists return errors, and the preference holds
        // text that is not JSON.
        when(fetcher.fetch("uiTheme", UIThemeSettings.class))
            .thenReturn(Mono.error(new IllegalStateException("config")));
        when(client.listAll(eq(UITheme.class), any(), any()))
            .thenReturn(Flux.error(new IllegalStateException("themes")));
        when(client.listAll(eq(UIThemeOverride.class), any(), any()))
            .thenReturn(Flux.error(new IllegalStateException("overrides")));
        var preference = new ConfigMap();
        preference.setData(Map.of("ui", "{not json"));
        when(client.fetch(ConfigMap.class, "user-preferences-alice"))
            .thenReturn(Mono.just(preference));

        // The result equals emptyBootstrap for uc, so no error escapes the Mono and none of the
        // failed inputs leave partial data.
        assertThat(service.getBootstrap("uc", "alice").block())
            .isEqualTo(service.emptyBootstrap("uc"));
    }

    @Test
    void preferenceWinsOnlyWhereAllowedAndFitting() {
        var hidden = theme("hidden", "Hidden", Appearance.BOTH, null);
        hidden.getSpec().setUserSelectable(false);
        // console allows a user appearance but not a user theme, while uc allows both; the
        // preference holds DARK in upper case, an unknown sepia, the not-selectable hidden, and
        // the light-only day as a dark theme.
        given("""
                {"console": {"appearance": "light", "lightTheme": "day", "darkTheme": "sunset",
                             "allowUserAppearance": true, "allowUserTheme": false},
                 "uc": {"appearance": "light", "lightTheme": "day", "darkTheme": "sunset",
                        "allowUserAppearance": true, "allowUserTheme": true}}""",
            List.of(theme("sunset", "Sunset", Appearance.BOTH, null),
                theme("day", "Day", Appearance.LIGHT, null),
                hidden),
            """
                {"console": {"appearance": "DARK", "lightTheme": "sunset"},
                 "uc": {"appearance": "sepia", "lightTheme": "hidden", "darkTheme": "day"}}""");

        // console: the appearance is the user's, the theme stays the configured one.
        var console = service.getBootstrap("console", "alice").block();
        // DARK is accepted regardless of case and comes back as dark, while sunset is ignored
        // because console forbids user themes.
        assertThat(List.of(console.appearance(), console.lightTheme(), console.darkTheme()))
            .containsExactly("dark", "day", "sunset");
        // uc: an unknown appearance becomes auto; a hidden theme, or one without the needed
        // appearance, is not taken.
        var uc = service.getBootstrap("uc", "alice").block();
        // sepia becomes auto and both hidden and day are refused, so the configured day and sunset
        // remain.
        assertThat(List.of(uc.appearance(), uc.lightTheme(), uc.darkTheme()))
            .containsExactly("auto", "day", "sunset");
    }

    @Test
    void tokensAreTrimmedAndUnsafeOnesDropped() {
        var tokens = new LinkedHashMap<String, String>();
        tokens.put(" --ui-gap ", " 8px ");
        tokens.put("--color-x", "red");
        tokens.put("--ui-bg", "URL(https://example.com/x.png)");
        tokens.put("--ui-a", "red; color: blue");
        tokens.put("--ui-b", "</style>");
        tokens.put("--ui-c", null);
        tokens.put("--ui-d", "  ");
        tokens.put(" ", "1px");
        tokens.put("--ui-e", "x".repeat(1025));

        // Only --ui-gap survives, trimmed on both sides; the others fail on the name prefix, a
        // url( value in any case, a semicolon, markup, a null or blank value, a blank name, or a
        // value 1025 characters long.
        assertThat(UIThemeService.sanitizeTokens(tokens)).isEqualTo(Map.of("--ui-gap", "8px"));
    }

    /**
     * Sets up fresh stubs for each test; a null preferenceJson gives alice a preference ConfigMap
     * whose data is null.
     */
    private void given(String config, List<UITheme> themes, String preferenceJson) {
        when(fetcher.fetch("uiTheme", UIThemeSettings.class))
            .thenReturn(Mono.just(JsonUtils.jsonToObject(config, UIThemeSettings.class)));
        when(client.listAll(eq(UITheme.class), any(), any()))
            .thenReturn(Flux.fromIterable(themes));
        when(client.listAll(eq(UIThemeOverride.class), any(), any())).thenReturn(Flux.empty());
        var preference = new ConfigMap();
        preference.setData(preferenceJson == null ? null : Map.of("ui", preferenceJson));
        when(client.fetch(ConfigMap.class, "user-preferences-alice"))
            .thenReturn(Mono.just(preference));
    }

    private static UITheme theme(String name, String displayName, Appearance appearance,
        String trueLabel) {
        var theme = new UITheme();
        theme.setMetadata(new Metadata());
        theme.getMetadata().setName(name);
        var labels = new HashMap<String, String>();
        // When trueLabel is given, such as ui.halo.run/builtin or plugin.halo.run/plugin-name in
        // the ordering test, it becomes a label with the value true; otherwise the labels map
        // stays empty.
        if (trueLabel != null) {
            labels.put(trueLabel, "true");
        }
        theme.getMetadata().setLabels(labels);
        theme.setSpec(new UITheme.UIThemeSpec());
        theme.getSpec().setDisplayName(displayName);
        theme.getSpec().setAppearance(appearance);
        theme.getSpec().setTokens(new UITheme.Tokens());
        return theme;
    }
}
