/*
 * Checks UI theme and UI theme override resources before they are stored, and reports the first
 * problem found by throwing InvalidExtensionException. A theme must have a spec, a non-blank
 * display name of at most 100 characters after trimming, and token groups whose names and values
 * pass UIThemeTokenRules; its appearance also limits which colour-scheme groups may hold tokens.
 * An override is held only to the spec and token checks. Every failure goes through invalid, which
 * always throws, so each later step can assume the earlier checks passed.
 */
package run.halo.app.infra.ui;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

import run.halo.app.core.extension.UITheme;
import run.halo.app.core.extension.UITheme.Appearance;
import run.halo.app.core.extension.UITheme.Tokens;
import run.halo.app.core.extension.UIThemeOverride;
import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionValidator;
import run.halo.app.extension.GroupVersionKind;
import run.halo.app.extension.exception.InvalidExtensionException;

@Component
class UIThemeValidator implements ExtensionValidator {

    static final int MAX_DISPLAY_NAME_LENGTH = 100;

    @Override
    public boolean supports(Class<? extends Extension> extensionType) {
        // Compares exact classes, so subclasses of either type are not handled by this validator.
        return UITheme.class.equals(extensionType) || UIThemeOverride.class.equals(extensionType);
    }

    @Override
    public void validate(Extension extension) {
        if (extension instanceof UITheme theme) {
            validateTheme(theme);
            return;
        }
        if (extension instanceof UIThemeOverride override) {
            // An override gets no display-name or appearance checks, only the spec and token
            // rules.
            if (override.getSpec() == null) {
                invalid(UIThemeOverride.class, "spec", "must not be null");
            }
            validateTokens(UIThemeOverride.class, override.getSpec().getTokens());
        }
    }

    private void validateTheme(UITheme theme) {
        if (theme.getSpec() == null) {
            invalid(UITheme.class, "spec", "must not be null");
        }
        var spec = theme.getSpec();
        var displayName = spec.getDisplayName();
        if (StringUtils.isBlank(displayName)) {
            invalid(UITheme.class, "spec.displayName", "must not be blank");
        }
        // Cannot hit a null display name, because the blank check above has already thrown; length
        // is counted after trimming, so "  abc  " counts as 3.
        if (displayName.trim().length() > MAX_DISPLAY_NAME_LENGTH) {
            invalid(UITheme.class, "spec.displayName",
                "must not exceed " + MAX_DISPLAY_NAME_LENGTH + " characters");
        }
        validateTokens(UITheme.class, spec.getTokens());

        // A missing appearance is treated as BOTH, which allows light and dark tokens together;
        // the shared group is allowed with every appearance.
        var appearance = spec.getAppearance() == null
            ? Appearance.BOTH
            : spec.getAppearance();
        var tokens = spec.getTokens();
        // For example, appearance LIGHT with dark = {"x": "y"} is rejected under spec.tokens.dark;
        // tokens is known to be non-null because validateTokens has already thrown on null.
        if (appearance == Appearance.LIGHT && hasTokens(tokens.getDark())) {
            invalid(UITheme.class, "spec.tokens.dark", "must be empty when appearance is light");
        }
        if (appearance == Appearance.DARK && hasTokens(tokens.getLight())) {
            invalid(UITheme.class, "spec.tokens.light", "must be empty when appearance is dark");
        }
    }

    private void validateTokens(Class<? extends Extension> type, Tokens tokens) {
        if (tokens == null) {
            invalid(type, "spec.tokens", "must not be null");
        }
        validateTokenGroup(type, "spec.tokens.shared", tokens.getShared());
        validateTokenGroup(type, "spec.tokens.light", tokens.getLight());
        validateTokenGroup(type, "spec.tokens.dark", tokens.getDark());
    }

    /**
     * A null group is allowed and skipped, so only the enclosing tokens object is required.
     */
    private void validateTokenGroup(Class<? extends Extension> type, String field,
        Map<String, String> tokens) {
        if (tokens == null) {
            return;
        }
        for (var entry : tokens.entrySet()) {
            var name = entry.getKey();
            // A null key is matched as an empty string and surrounding spaces are ignored, but the
            // raw key is still used in the message and in the field path.
            if (!UIThemeTokenRules.TOKEN_NAME.matcher(StringUtils.defaultString(name).trim())
                .matches()) {
                invalid(type, field, "token name '" + name + "' must match "
                    + UIThemeTokenRules.TOKEN_NAME.pattern());
            }
            if (!UIThemeTokenRules.isSafeToken(name, entry.getValue())) {
                invalid(type, field + "." + name, "token value is empty or unsafe");
            }
        }
    }

    private static boolean hasTokens(Map<String, String> tokens) {
        return tokens != null && !tokens.isEmpty();
    }

    private static void invalid(Class<? extends Extension> type, String field, String message) {
        throw new InvalidExtensionException(GroupVersionKind.fromExtension(type), field, message);
    }
}
