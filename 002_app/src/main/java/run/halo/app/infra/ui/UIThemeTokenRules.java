/*
 * Checks applied to every theme token before it is written into the page. The name must be a --ui-
 * custom property. The value, once trimmed, must be non-empty and at most 1024 characters, with no
 * angle brackets, braces, backslash, semicolon, control characters or resource-loading CSS
 * function.
 */
package run.halo.app.infra.ui;

import java.util.Locale;
import java.util.regex.Pattern;

final class UIThemeTokenRules {

    /**
     * matches() requires the whole name to fit, e.g. --ui-bg passes but --ui-bg! fails.
     */
    static final Pattern TOKEN_NAME = Pattern.compile("--ui-[a-zA-Z0-9-]+");

    static final int MAX_TOKEN_VALUE_LENGTH = 1024;

    private static final Pattern UNSAFE_TOKEN_VALUE =
        Pattern.compile("[<>{}\\\\]|;|\\p{Cntrl}");

    private UIThemeTokenRules() {
    }

    static boolean isSafeToken(String name, String value) {
        if (name == null || value == null) {
            return false;
        }
        var normalizedName = name.trim();
        var normalizedValue = value.trim();
        return TOKEN_NAME.matcher(normalizedName).matches()
            && !normalizedValue.isEmpty()
            && normalizedValue.length() <= MAX_TOKEN_VALUE_LENGTH
            && !UNSAFE_TOKEN_VALUE.matcher(normalizedValue).find()
            && !containsUnsafeCssFunction(normalizedValue);
    }

    static boolean containsUnsafeCssFunction(String value) {
        // Public theme tokens must remain data-like custom properties. CSS functions which can
        // reference external resources must therefore be rejected before the token ever reaches
        // the server-generated style/script injected into the HTML document.
        var normalized = value.toLowerCase(Locale.ROOT);
        // Substring match after lowercasing, so both URL( and a value like myurl(x) are rejected.
        return normalized.contains("url(")
            || normalized.contains("image-set(")
            || normalized.contains("src(")
            || normalized.contains("expression(")
            || normalized.contains("@import");
    }
}
