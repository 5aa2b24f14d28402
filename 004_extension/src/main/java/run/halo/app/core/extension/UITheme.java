/*
 * Declares a UI theme as an extension kind in group ui.halo.run, version v1alpha1. Its spec holds
 * a display name, an optional author, an appearance mode and color tokens split into shared, light
 * and dark maps. Lombok generates the accessors, and equality and string output include the
 * superclass fields.
 */
package run.halo.app.core.extension;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

import com.fasterxml.jackson.annotation.JsonValue;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;

/**
 * UITheme extension holding the color tokens of a UI theme.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = UITheme.KIND, group = "ui.halo.run", version = "v1alpha1", plural = "uithemes",
    singular = "uitheme")
public class UITheme extends AbstractExtension {

    public static final String KIND = "UITheme";

    public static final String BUILTIN_LABEL = "ui.halo.run/builtin";

    @Schema(requiredMode = REQUIRED)
    private UIThemeSpec spec;

    @Data
    public static class UIThemeSpec {

        @Schema(requiredMode = REQUIRED, minLength = 1, maxLength = 100)
        private String displayName;

        private Author author;

        private Boolean userSelectable;

        /**
         * A spec that never sets this keeps BOTH.
         */
        private Appearance appearance = Appearance.BOTH;

        /**
         * Starts at 1 unless a value is supplied.
         */
        private Integer formatVersion = 1;

        @Schema(requiredMode = REQUIRED)
        private Tokens tokens;
    }

    @Data
    public static class Author {
        private String name;
        private String website;
    }

    @Data
    public static class Tokens {
        /**
         * LinkedHashMap keeps tokens in insertion order when they are iterated or serialized.
         */
        private Map<String, String> shared = new LinkedHashMap<>();
        private Map<String, String> light = new LinkedHashMap<>();
        private Map<String, String> dark = new LinkedHashMap<>();
    }

    public enum Appearance {

        LIGHT("light"),
        DARK("dark"),
        BOTH("both");

        private final String value;

        Appearance(String value) {
            this.value = value;
        }

        /**
         * Jackson writes the lowercase string, so DARK is serialized as "dark" rather than "DARK".
         */
        @JsonValue
        public String getValue() {
            return value;
        }
    }
}
