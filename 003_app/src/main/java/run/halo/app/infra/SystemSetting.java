/*
 * The system settings: one ConfigMap named "system" whose data holds one JSON document per group.
 */
package run.halo.app.infra;

import lombok.Data;

public class SystemSetting {

    /**
     * This is the ConfigMap name that SystemConfigFetcher fetches before it reads one group's JSON
     * from the map's data.
     */
    public static final String SYSTEM_CONFIG = "system";

    @Data
    public static class Basic {
        private boolean loginRequiredForAccess;
    }

    @Data
    public static class User {
        private boolean allowRegistration;

        private String defaultRole;
    }

    @Data
    public static class UIThemeSettings {
        /**
         * This is the data key whose value is the JSON of this group, the string
         * SystemConfigFetcher parses into this class.
         */
        public static final String GROUP = "uiTheme";

        /**
         * The console and uc surfaces each carry their own appearance, light and dark theme and
         * user overrides, read from the same group document.
         */
        private Surface console;

        private Surface uc;

        @Data
        public static class Surface {
            private String appearance;

            private String lightTheme;

            private String darkTheme;

            private boolean allowUserAppearance;

            private boolean allowUserTheme;
        }
    }
}
