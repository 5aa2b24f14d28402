/*
 * Decides which UI theme, appearance and CSS custom-property tokens a console or user-center page
 * starts with, then embeds that result into the index HTML. getBootstrap loads four inputs in
 * parallel: the uiTheme system setting, all non-deleting UITheme and UIThemeOverride extensions,
 * and the user's preference ConfigMap. Each input falls back to a default on error instead of
 * failing the whole zip. buildBootstrap merges override tokens into each theme and lets the
 * preference win only where the surface config allows it. renderIndexHtml serializes the result
 * into an inline script that applies the tokens to the document root.
 */
package run.halo.app.infra.ui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UITheme;
import run.halo.app.core.extension.UIThemeOverride;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;

import tools.jackson.databind.json.JsonMapper;

@Service
@Slf4j
@AllArgsConstructor
public class UIThemeService {

    /**
     * Key inside the preference ConfigMap's data that holds the preference JSON.
     */
    static final String PREFERENCE_GROUP = "ui";

    /**
     * Prefixed to the username to name the per-user preference ConfigMap.
     */
    static final String PREFERENCE_PREFIX = "user-preferences-";

    /**
     * Configured fallback for both light and dark themes, and the name THEME_ORDER sorts first.
     */
    static final String DEFAULT_THEME = "default";

    /**
     * Appearance value that leaves the choice to the browser's prefers-color-scheme;
     * normalizeAppearance maps anything unrecognized to it.
     */
    static final String AUTO = "auto";

    /**
     * Puts the theme named default first, then built-in themes, then non-plugin before plugin
     * themes, then display name ignoring case, then name. Boolean keys sort false before true,
     * hence the negations; e.g. a built-in plugin theme precedes a non-built-in, non-plugin one
     * because the built-in key is compared first. This order also decides resolveThemeName's
     * last-resort pick.
     */
    private static final Comparator<UITheme> THEME_ORDER = Comparator
        .<UITheme, Boolean>comparing(theme -> !DEFAULT_THEME.equals(themeName(theme)))
        .thenComparing(theme -> !isBuiltin(theme))
        .thenComparing(UIThemeService::isPluginTheme)
        .thenComparing(UIThemeService::themeDisplayName, String.CASE_INSENSITIVE_ORDER)
        .thenComparing(UIThemeService::themeName);

    private final ReactiveExtensionClient client;
    private final SystemConfigFetcher systemConfigFetcher;
    private final JsonMapper mapper;

    public Mono<UIThemeBootstrap> getBootstrap(String surface, String username) {
        return getBootstrap(surface, username, false);
    }

    /**
     * includeThemes decides whether the descriptor list is built; the two-argument overload passes
     * false.
     */
    public Mono<UIThemeBootstrap> getBootstrap(String surface, String username,
        boolean includeThemes) {
        // zip emits only when all four sources emit, which is why each source maps emptiness to a
        // value; the preference travels as an Optional because Reactor can't carry null.
        return Mono.zip(getConfig(), listThemes(), listOverrides(), loadPreference(username))
            .map(tuple -> buildBootstrap(surface, tuple.getT1(), tuple.getT2(), tuple.getT3(),
                tuple.getT4().orElse(null), includeThemes));
    }

    /**
     * Inserts the script at the marker comment if present, otherwise before the closing head tag;
     * String.replace changes every occurrence. With neither, the template is returned unchanged.
     */
    public String renderIndexHtml(String template, UIThemeBootstrap bootstrap) {
        var script = "<script>" + bootstrapScript(bootstrap) + "</script>";
        var marker = "<!-- halo-ui-theme -->";
        if (template.contains(marker)) {
            return template.replace(marker, script);
        }
        if (template.contains("</head>")) {
            return template.replace("</head>", script + "</head>");
        }
        return template;
    }

    /**
     * No themes, overrides or preference, with default console and uc surfaces. Theme resolution
     * therefore falls back to the name default, and both token maps come out empty.
     */
    public UIThemeBootstrap emptyBootstrap(String surface) {
        var config = new SystemSetting.UIThemeSettings();
        config.setConsole(defaultSurface());
        config.setUc(defaultSurface());
        return buildBootstrap(surface, config, List.of(), Map.of(), null, false);
    }

    /**
     * A missing config yields the normalized defaults; a read error is logged and also replaced by
     * defaults.
     */
    private Mono<SystemSetting.UIThemeSettings> getConfig() {
        return systemConfigFetcher.fetch(SystemSetting.UIThemeSettings.GROUP,
                SystemSetting.UIThemeSettings.class)
            .map(this::normalizeConfig)
            .defaultIfEmpty(normalizeConfig(null))
            .onErrorResume(error -> {
                log.warn("Failed to read UI theme system config, falling back to defaults.", error);
                return Mono.just(normalizeConfig(null));
            });
    }

    /**
     * Lists themes that aren't being deleted, sorted by THEME_ORDER. buildBootstrap's
     * LinkedHashMap keeps that order, so it drives both descriptor order and the fallback theme
     * choice.
     */
    private Mono<List<UITheme>> listThemes() {
        var options = ListOptions.builder()
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client.listAll(UITheme.class, options, Sort.unsorted())
            .collectList()
            .map(themes -> themes.stream().sorted(THEME_ORDER).toList())
            .onErrorResume(error -> {
                log.warn("Failed to list UI themes, falling back to an empty list.", error);
                return Mono.just(List.of());
            });
    }

    /**
     * Indexes overrides by metadata name, matched later against theme names. Entries lacking a
     * name, spec or tokens are dropped, and for duplicate names the later entry wins.
     */
    private Mono<Map<String, UIThemeOverride>> listOverrides() {
        var options = ListOptions.builder()
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client.listAll(UIThemeOverride.class, options, Sort.unsorted())
            .collectList()
            .map(overrides -> {
                var byName = new LinkedHashMap<String, UIThemeOverride>();
                for (var override : overrides) {
                    if (override.getMetadata() != null
                        && !StringUtils.isBlank(override.getMetadata().getName())
                        && override.getSpec() != null
                        && override.getSpec().getTokens() != null) {
                        byName.put(override.getMetadata().getName(), override);
                    }
                }
                return Map.<String, UIThemeOverride>copyOf(byName);
            })
            .onErrorResume(error -> {
                log.warn("Failed to list UI theme overrides, falling back to an empty map.", error);
                return Mono.just(Map.of());
            });
    }

    /**
     * A blank username skips the lookup. Otherwise the ui entry of user-preferences-<username> is
     * read, e.g. admin reads user-preferences-admin. A missing map, missing data, missing key or
     * unparsable JSON all end as an empty Optional.
     */
    private Mono<Optional<UIThemeBootstrap.UIThemePreference>> loadPreference(String username) {
        if (StringUtils.isBlank(username)) {
            return Mono.just(Optional.empty());
        }
        return client.fetch(ConfigMap.class, PREFERENCE_PREFIX + username)
            .mapNotNull(ConfigMap::getData)
            .mapNotNull(data -> data.get(PREFERENCE_GROUP))
            .flatMap(json -> Mono.fromCallable(() -> Optional.ofNullable(
                mapper.readValue(json, UIThemeBootstrap.UIThemePreference.class))))
            .defaultIfEmpty(Optional.empty())
            .onErrorResume(error -> {
                log.warn("Failed to read UI theme preference for {}.", username, error);
                return Mono.just(Optional.empty());
            });
    }

    /**
     * Order matters: tokens are merged per theme first, then appearance and theme names are
     * resolved against byName, and only then do the resolved names pick token maps.
     */
    private UIThemeBootstrap buildBootstrap(String surface, SystemSetting.UIThemeSettings config,
        List<UITheme> themes, Map<String, UIThemeOverride> overrides,
        UIThemeBootstrap.UIThemePreference preference, boolean includeThemes) {
        var byName = new LinkedHashMap<String, UITheme>();
        var effectiveTokens = new LinkedHashMap<String, UITheme.Tokens>();
        for (var theme : themes) {
            // Themes without a usable name are left out of both maps, so they can never be
            // resolved or listed.
            if (theme.getMetadata() != null
                && !StringUtils.isBlank(theme.getMetadata().getName())) {
                var name = theme.getMetadata().getName();
                byName.put(name, theme);
                var tokens = theme.getSpec() == null ? null : theme.getSpec().getTokens();
                // Sanitizing and merging the override here means every later token lookup already
                // sees override values.
                effectiveTokens.put(name, mergeOverrideTokens(tokens, overrides.get(name)));
            }
        }
        // Any surface other than uc, including null, selects the console settings and console
        // preference.
        var configSurface = surface(config, surface);
        var prefSurface = preference == null ? null : preferenceSurface(preference, surface);

        var allowUserAppearance = configSurface.isAllowUserAppearance();
        var allowUserTheme = configSurface.isAllowUserTheme();

        var appearance =
            resolveAppearance(configSurface, prefSurface, allowUserAppearance);
        var lightTheme =
            resolveAppearanceTheme(configSurface, prefSurface, allowUserTheme, true, byName);
        var darkTheme =
            resolveAppearanceTheme(configSurface, prefSurface, allowUserTheme, false, byName);
        // Each appearance gets a flat map of shared tokens overlaid by that appearance's group. A
        // resolved name with no entry, such as default when no themes exist, yields an empty map.
        var tokens = new LinkedHashMap<String, Map<String, String>>();
        tokens.put("light", mergeTokens(effectiveTokens.get(lightTheme), "light"));
        tokens.put("dark", mergeTokens(effectiveTokens.get(darkTheme), "dark"));
        // Only user-selectable themes are described, in THEME_ORDER order, each with its
        // override-merged tokens and a flag saying whether an override exists.
        var descriptors = includeThemes
            ? byName.values().stream()
            .filter(UIThemeService::isUserSelectable)
            .map(theme -> toDescriptor(theme, overrides.containsKey(themeName(theme)),
                effectiveTokens.get(themeName(theme))))
            .toList()
            : List.<UIThemeBootstrap.UIThemeDescriptor>of();
        // The surface string is passed through unchanged, even when it is neither console nor uc.
        return new UIThemeBootstrap(surface, allowUserAppearance, allowUserTheme,
            appearance, lightTheme, darkTheme, tokens, config, preference, descriptors);
    }

    /**
     * Mutates and returns the given settings, or a new instance for null. Missing surfaces get
     * defaults and blank fields get auto or default; the allow flags of an existing surface are
     * kept as read.
     */
    private SystemSetting.UIThemeSettings normalizeConfig(
        SystemSetting.UIThemeSettings config) {
        var normalized = config == null ? new SystemSetting.UIThemeSettings() : config;
        if (normalized.getConsole() == null) {
            normalized.setConsole(defaultSurface());
        }
        if (normalized.getUc() == null) {
            normalized.setUc(defaultSurface());
        }
        normalizeSurface(normalized.getConsole());
        normalizeSurface(normalized.getUc());
        return normalized;
    }

    /**
     * Returns a new instance on each call, so console and uc never share one mutable object. Both
     * user appearance and user theme are allowed by default.
     */
    private static SystemSetting.UIThemeSettings.Surface defaultSurface() {
        var surface = new SystemSetting.UIThemeSettings.Surface();
        surface.setAppearance(AUTO);
        surface.setLightTheme(DEFAULT_THEME);
        surface.setDarkTheme(DEFAULT_THEME);
        surface.setAllowUserAppearance(true);
        surface.setAllowUserTheme(true);
        return surface;
    }

    /**
     * Only blanks are filled; non-blank but unknown values stay and are handled later by
     * normalizeAppearance and theme resolution.
     */
    private static void normalizeSurface(SystemSetting.UIThemeSettings.Surface surface) {
        if (StringUtils.isBlank(surface.getAppearance())) {
            surface.setAppearance(AUTO);
        }
        if (StringUtils.isBlank(surface.getLightTheme())) {
            surface.setLightTheme(DEFAULT_THEME);
        }
        if (StringUtils.isBlank(surface.getDarkTheme())) {
            surface.setDarkTheme(DEFAULT_THEME);
        }
    }

    private static SystemSetting.UIThemeSettings.Surface surface(
        SystemSetting.UIThemeSettings settings, String surface) {
        return "uc".equals(surface) ? settings.getUc() : settings.getConsole();
    }

    private static UIThemeBootstrap.SurfacePreference preferenceSurface(
        UIThemeBootstrap.UIThemePreference preference, String surface) {
        return "uc".equals(surface) ? preference.uc() : preference.console();
    }

    /**
     * Case-insensitive; e.g. DARK becomes dark, while null, blank or anything unrecognized becomes
     * auto.
     */
    private static String normalizeAppearance(String appearance) {
        if ("light".equalsIgnoreCase(appearance)) {
            return "light";
        }
        if ("dark".equalsIgnoreCase(appearance)) {
            return "dark";
        }
        return AUTO;
    }

    /**
     * A non-blank preference wins only when the surface allows user appearance; otherwise the
     * configured value is used. An unrecognized preference such as sepia isn't skipped but
     * normalized to auto.
     */
    private static String resolveAppearance(
        SystemSetting.UIThemeSettings.Surface config,
        UIThemeBootstrap.SurfacePreference preference,
        boolean allowUserAppearance) {
        if (allowUserAppearance
            && preference != null
            && StringUtils.isNotBlank(preference.appearance())) {
            return normalizeAppearance(preference.appearance());
        }
        return normalizeAppearance(config.getAppearance());
    }

    /**
     * The preference is used only if allowed, naming an existing theme, user-selectable and
     * supporting the requested appearance. Any failure silently falls through to the configured
     * theme.
     */
    private static String resolveAppearanceTheme(
        SystemSetting.UIThemeSettings.Surface config,
        UIThemeBootstrap.SurfacePreference preference,
        boolean allowUserTheme, boolean light, Map<String, UITheme> themes) {
        if (allowUserTheme && preference != null) {
            var preferred = light ? preference.lightTheme() : preference.darkTheme();
            if (StringUtils.isNotBlank(preferred)) {
                var theme = themes.get(preferred);
                if (theme != null && isUserSelectable(theme)
                    && supportsAppearance(theme, light)) {
                    return preferred;
                }
            }
        }
        var configured = light ? config.getLightTheme() : config.getDarkTheme();
        // The configured theme is not required to be user-selectable, so it may be a theme users
        // can't pick themselves.
        return resolveThemeName(configured, false, themes, DEFAULT_THEME, light);
    }

    /**
     * Tries the candidate, then the fallback name, then the first theme in map order that supports
     * the appearance. If none fits it still returns fallback, which may name no theme. Example:
     * configured dark theme ocean is LIGHT-only and default is absent; the first DARK or BOTH
     * theme in order, say night, is returned.
     */
    private static String resolveThemeName(String candidate, boolean requireUserSelectable,
        Map<String, UITheme> themes, String fallback, boolean light) {
        if (StringUtils.isNotBlank(candidate)) {
            var theme = themes.get(candidate);
            if (theme != null
                && (!requireUserSelectable || isUserSelectable(theme))
                && supportsAppearance(theme, light)) {
                return candidate;
            }
        }
        var fallbackTheme = themes.get(fallback);
        if (fallbackTheme != null && supportsAppearance(fallbackTheme, light)) {
            return fallback;
        }
        return themes.values().stream()
            .filter(theme -> supportsAppearance(theme, light))
            .map(UIThemeService::themeName)
            .findFirst()
            .orElse(fallback);
    }

    /**
     * Metadata is dereferenced without a check; callers pass only byName entries, which all have
     * metadata. The shared, light and dark groups are always present, even if empty.
     * userSelectable defaults to true and appearance to BOTH when the spec or field is null.
     */
    private UIThemeBootstrap.UIThemeDescriptor toDescriptor(UITheme theme,
        boolean overridden, UITheme.Tokens tokens) {
        var spec = theme.getSpec();
        var labels = Optional.ofNullable(theme.getMetadata().getLabels())
            .orElseGet(Map::of);
        var sanitizedTokens = new LinkedHashMap<String, Map<String, String>>();
        sanitizedTokens.put("shared", sanitizeTokens(tokens == null ? null : tokens.getShared()));
        sanitizedTokens.put("light", sanitizeTokens(tokens == null ? null : tokens.getLight()));
        sanitizedTokens.put("dark", sanitizeTokens(tokens == null ? null : tokens.getDark()));
        return new UIThemeBootstrap.UIThemeDescriptor(
            themeName(theme),
            themeDisplayName(theme),
            Boolean.parseBoolean(labels.get(UITheme.BUILTIN_LABEL)),
            spec == null || !Boolean.FALSE.equals(spec.getUserSelectable()),
            spec == null || spec.getAppearance() == null ? UITheme.Appearance.BOTH :
                spec.getAppearance(),
            labels.get("plugin.halo.run/plugin-name"),
            overridden,
            sanitizedTokens
        );
    }

    /**
     * A null spec or appearance counts as BOTH; a LIGHT theme fails for dark and a DARK theme
     * fails for light.
     */
    private static boolean supportsAppearance(UITheme theme, boolean light) {
        var appearance = theme.getSpec() == null ? null : theme.getSpec().getAppearance();
        if (appearance == null || appearance == UITheme.Appearance.BOTH) {
            return true;
        }
        return light ? appearance == UITheme.Appearance.LIGHT
            : appearance == UITheme.Appearance.DARK;
    }

    /**
     * Only an explicit false hides a theme; a null spec or null flag means selectable.
     */
    private static boolean isUserSelectable(UITheme theme) {
        return theme.getSpec() == null
            || !Boolean.FALSE.equals(theme.getSpec().getUserSelectable());
    }

    /**
     * Boolean.parseBoolean accepts only true, ignoring case, so any other label value or a missing
     * label means not built-in.
     */
    private static boolean isBuiltin(UITheme theme) {
        if (theme.getMetadata() == null || theme.getMetadata().getLabels() == null) {
            return false;
        }
        return Boolean.parseBoolean(theme.getMetadata().getLabels().get(UITheme.BUILTIN_LABEL));
    }

    /**
     * A non-blank plugin-name label marks the theme as plugin-provided.
     */
    private static boolean isPluginTheme(UITheme theme) {
        if (theme.getMetadata() == null || theme.getMetadata().getLabels() == null) {
            return false;
        }
        return StringUtils.isNotBlank(
            theme.getMetadata().getLabels().get("plugin.halo.run/plugin-name"));
    }

    /**
     * Never null: missing metadata or name gives an empty string, which keeps THEME_ORDER
     * comparisons free of nulls.
     */
    private static String themeName(UITheme theme) {
        return theme.getMetadata() == null ? "" : StringUtils.defaultString(
            theme.getMetadata().getName());
    }

    /**
     * A blank display name falls back to the theme name.
     */
    private static String themeDisplayName(UITheme theme) {
        if (theme.getSpec() == null) {
            return themeName(theme);
        }
        return StringUtils.defaultIfBlank(theme.getSpec().getDisplayName(), themeName(theme));
    }

    /**
     * Both sides are sanitized, then merged per group, with override keys replacing base keys.
     * E.g. base light {--ui-a: red} plus override light {--ui-a: blue, --ui-b: 1px} gives {--ui-a:
     * blue, --ui-b: 1px}. Null inputs produce empty maps.
     */
    private static UITheme.Tokens mergeOverrideTokens(UITheme.Tokens base,
        UIThemeOverride override) {
        var overrideTokens = override == null || override.getSpec() == null
            ? null
            : override.getSpec().getTokens();
        var safeBase = sanitizeTokenGroups(base);
        var safeOverride = sanitizeTokenGroups(overrideTokens);
        var merged = new UITheme.Tokens();
        merged.setShared(mergeMaps(safeBase.getShared(), safeOverride.getShared()));
        merged.setLight(mergeMaps(safeBase.getLight(), safeOverride.getLight()));
        merged.setDark(mergeMaps(safeBase.getDark(), safeOverride.getDark()));
        return merged;
    }

    /**
     * For null input a new Tokens is returned without setting any group; mergeMaps accepts null
     * groups.
     */
    private static UITheme.Tokens sanitizeTokenGroups(UITheme.Tokens tokens) {
        var sanitized = new UITheme.Tokens();
        if (tokens == null) {
            return sanitized;
        }
        sanitized.setShared(sanitizeTokens(tokens.getShared()));
        sanitized.setLight(sanitizeTokens(tokens.getLight()));
        sanitized.setDark(sanitizeTokens(tokens.getDark()));
        return sanitized;
    }

    /**
     * Copies base, then override, into a new map, so overlapping keys take the override value
     * while base keys keep their position.
     */
    private static Map<String, String> mergeMaps(Map<String, String> base,
        Map<String, String> override) {
        var merged = new LinkedHashMap<String, String>();
        if (base != null) {
            merged.putAll(base);
        }
        if (override != null) {
            merged.putAll(override);
        }
        return merged;
    }

    /**
     * Shared tokens go in first, then the chosen group overwrites same-named keys; any appearance
     * other than dark selects the light group.
     */
    private static Map<String, String> mergeTokens(UITheme.Tokens tokens, String appearance) {
        var merged = new LinkedHashMap<String, String>();
        if (tokens == null) {
            return merged;
        }
        merged.putAll(sanitizeTokens(tokens.getShared()));
        merged.putAll(
            sanitizeTokens("dark".equals(appearance) ? tokens.getDark() : tokens.getLight()));
        return merged;
    }

    /**
     * Returns a new map and leaves the input untouched. Blank names and null values are dropped,
     * survivors are trimmed and kept only if UIThemeTokenRules accepts them. E.g. " --ui-gap "
     * with " 8px " becomes --ui-gap with 8px, while --color-x is rejected for lacking the --ui-
     * prefix. Names colliding after trimming keep the later entry.
     */
    static Map<String, String> sanitizeTokens(Map<String, String> tokens) {
        var result = new LinkedHashMap<String, String>();
        if (tokens == null) {
            return result;
        }
        // Revalidate every entry before it can reach the CSS injected into the page.
        for (var entry : new ArrayList<>(tokens.entrySet())) {
            var name = entry.getKey();
            var value = entry.getValue();
            if (StringUtils.isBlank(name) || value == null) {
                continue;
            }
            name = name.trim();
            value = value.trim();
            if (!UIThemeTokenRules.isSafeToken(name, value)) {
                continue;
            }
            result.put(name, value);
        }
        return result;
    }

    /**
     * In the page, the script resolves auto via prefers-color-scheme, exposes the bootstrap as
     * window.__HALO_UI_THEME__, and sets data attributes and color-scheme on the root element. It
     * writes each token as a CSS custom property and updates the color-scheme and theme-color meta
     * tags. theme-color uses the body's computed background, or the background token unless it
     * contains var(, and waits for DOMContentLoaded if the body doesn't exist yet.
     */
    private String bootstrapScript(UIThemeBootstrap bootstrap) {
        var json = toScriptJson(bootstrap);
        return """
            (function () {
              var bootstrap = window.__HALO_UI_THEME__ = %s;
              var media = window.matchMedia && window.matchMedia("(prefers-color-scheme: dark)");
              var appearance = bootstrap.appearance === "auto"
                ? (media && media.matches ? "dark" : "light")
                : bootstrap.appearance;
              var theme = appearance === "dark" ? bootstrap.darkTheme : bootstrap.lightTheme;
              var tokens = (bootstrap.tokens && bootstrap.tokens[appearance]) || {};
              var root = document.documentElement;
              root.dataset.theme = appearance;
              root.dataset.themePreset = theme;
              root.dataset.uiTheme = theme;
              root.style.colorScheme = appearance;
              Object.keys(tokens).forEach(function (name) {
                root.style.setProperty(name, tokens[name]);
              });
              var colorScheme = document.querySelector('meta[name="color-scheme"]');
              if (colorScheme) {
                colorScheme.setAttribute("content", appearance);
              }
              var themeColor = document.querySelector('meta[name="theme-color"]');
              if (themeColor) {
                var applyThemeColor = function () {
                  var resolved = document.body ? getComputedStyle(document.body).backgroundColor : "";
                  if (!resolved || resolved === "rgba(0, 0, 0, 0)") {
                    var token = tokens["--ui-color-background"] || "";
                    resolved = token.indexOf("var(") === -1 ? token : "";
                  }
                  if (resolved) {
                    themeColor.setAttribute("content", resolved);
                  }
                };
                if (document.body) {
                  applyThemeColor();
                } else {
                  document.addEventListener("DOMContentLoaded", applyThemeColor, { once: true });
                }
              }
            })();
            """.formatted(json);
    }

    /**
     * &, <, > and the U+2028/U+2029 separators become JSON unicode escapes that parse back to the
     * same characters, so a </script> inside a value can't end the element or break the JavaScript
     * literal. Serialization failures become IllegalStateException, so renderIndexHtml throws
     * rather than rendering without the script.
     */
    private String toScriptJson(UIThemeBootstrap bootstrap) {
        try {
            var json = Objects.requireNonNull(mapper.writeValueAsString(bootstrap));
            return json.replace("&", "\\u0026")
                .replace("<", "\\u003c")
                .replace(">", "\\u003e")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize UI theme bootstrap.", e);
        }
    }
}
