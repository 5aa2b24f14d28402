/*
 * Exercises the UI theme features through the running application. Settings, themes, an override
 * and a user preference are posted over HTTP as an admin, and the bootstrap route is then read
 * anonymously and as a signed-in user. The web client is bound to the application context with
 * Spring Security applied, and admin adds a mock super-role user and a CSRF token to every
 * request. Other tests check that writes to themes and overrides are validated and that labelled
 * built-in themes refuse changes. The last test checks how UIThemeService puts the bootstrap
 * script into index HTML. All tests in the class share one in-memory database and one temporary
 * work dir.
 */
package run.halo.app.infra.ui;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.mockUser;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.springSecurity;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * The UI theme jobs through the application's own routes, filters and extension client.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///ui-theme-jobs;DB_CLOSE_DELAY=-1"})
class UIThemeJobsTest {

    static final String THEMES = "/apis/ui.halo.run/v1alpha1/uithemes";

    // Route returning the merged theme data for one surface, chosen with the surface query
    // parameter.
    static final String BOOTSTRAP = "/apis/uc.api.halo.run/v1alpha1/ui-themes/bootstrap";

    // Static so that the property method below can read it before the Spring context starts.
    @TempDir
    static Path workDir;

    @DynamicPropertySource
    static void workDir(DynamicPropertyRegistry registry) {
        // Registered as a supplier, so the path is read only when the property is resolved.
        registry.add("halo.work-dir", workDir::toString);
    }

    @Autowired
    ApplicationContext context;

    @Autowired
    UIThemeService uiThemeService;

    WebTestClient web;

    WebTestClient admin;

    @BeforeEach
    void setUp() {
        // Rebuilt before each test from the shared context; web sends no user, so requests through
        // it are anonymous.
        web = WebTestClient.bindToApplicationContext(context).apply(springSecurity())
            .configureClient().build();
        // mutateWith returns a new client each time, so web itself stays anonymous.
        admin = web.mutateWith(mockUser("admin").roles("super-role")).mutateWith(csrf());
    }

    @Test
    void bootstrapFollowsSettingsThemesOverridesAndPreference() {
        // The system ConfigMap holds the uiTheme setting as a JSON string: console fixes dark with
        // ocean and night and sets no allow flags, while uc allows both a user appearance and a
        // user theme.
        post("/api/v1alpha1/configmaps", Map.of("metadata", Map.of("name", "system"),
            "data", Map.of("uiTheme", """
                {"console": {"appearance": "dark", "lightTheme": "ocean", "darkTheme": "night"},
                 "uc": {"appearance": "light", "lightTheme": "ocean", "darkTheme": "night",
                        "allowUserAppearance": true, "allowUserTheme": true}}""")));
        // ocean is light-only, night is dark-only and sunset supports both, so each configured
        // slot names a theme that fits it.
        post(THEMES, theme("ocean", "light", "{\"--ui-radius\": \"4px\"}",
            "{\"--ui-color-bg\": \"#fff\"}", "{}"));
        post(THEMES, theme("night", "dark", "{}", "{}", "{\"--ui-color-bg\": \"#000\"}"));
        post(THEMES, theme("sunset", "both", "{}", "{\"--ui-color-bg\": \"#fa0\"}",
            "{\"--ui-color-bg\": \"#420\"}"));
        // The override is named after the theme it changes; the bootstrap's light tokens below
        // combine ocean's shared and light tokens with the override's --ui-color-bg on top.
        post("/apis/ui.halo.run/v1alpha1/uithemeoverrides", """
            {"metadata": {"name": "ocean"},
             "spec": {"tokens": {"light": {"--ui-color-bg": "#eef"}}}}""");
        // alice's preference is stored in a ConfigMap named user-preferences- followed by the user
        // name.
        post("/api/v1alpha1/configmaps", Map.of("metadata",
            Map.of("name", "user-preferences-alice"), "data", Map.of("ui", """
                {"console": {"appearance": "light", "lightTheme": "sunset"},
                 "uc": {"appearance": "dark", "lightTheme": "sunset", "darkTheme": "sunset"}}""")));

        // Anonymous: the console settings, with the override merged into ocean's tokens.
        web.get().uri(BOOTSTRAP + "?surface=console&includeThemes=true").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.appearance").isEqualTo("dark")
            .jsonPath("$.lightTheme").isEqualTo("ocean")
            .jsonPath("$.darkTheme").isEqualTo("night")
            .jsonPath("$.tokens.light['--ui-radius']").isEqualTo("4px")
            .jsonPath("$.tokens.light['--ui-color-bg']").isEqualTo("#eef")
            .jsonPath("$.tokens.dark['--ui-color-bg']").isEqualTo("#000")
            .jsonPath("$.themes[?(@.name == 'ocean')].overridden").isEqualTo(true)
            .jsonPath("$.preference").doesNotExist();

        // Signed in: the console forbids user choices, so alice's console preference is ignored.
        var alice = web.mutateWith(mockUser("alice"));
        // On console, alice's choice of sunset is reported under preference but not applied:
        // appearance and lightTheme stay the configured dark and ocean.
        alice.get().uri(BOOTSTRAP + "?surface=console").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.appearance").isEqualTo("dark")
            .jsonPath("$.lightTheme").isEqualTo("ocean")
            .jsonPath("$.preference.console.lightTheme").isEqualTo("sunset");
        // uc allows user choices, so alice's dark appearance and sunset in both slots apply and
        // the dark tokens are sunset's; includeThemes=false leaves the themes list empty.
        alice.get().uri(BOOTSTRAP + "?surface=uc&includeThemes=false").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$.surface").isEqualTo("uc")
            .jsonPath("$.appearance").isEqualTo("dark")
            .jsonPath("$.lightTheme").isEqualTo("sunset")
            .jsonPath("$.darkTheme").isEqualTo("sunset")
            .jsonPath("$.tokens.dark['--ui-color-bg']").isEqualTo("#420")
            .jsonPath("$.themes").isEmpty();

        // A surface other than console or uc, here admin, is rejected with 400.
        web.get().uri(BOOTSTRAP + "?surface=admin").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void writesOfThemesAndOverridesAreValidated() {
        // Each body breaks one rule, and its key only labels the assertion: v1 has a token name
        // without the --ui- prefix, v2 a url( value, v3 a blank displayName, and v4 has dark
        // tokens on a light-only theme.
        var bad = Map.of(
            "bad token name", theme("v1", "both", "{\"--color-x\": \"red\"}", "{}", "{}"),
            "unsafe token value", theme("v2", "both", "{\"--ui-bg\": \"url(x)\"}", "{}", "{}"),
            "blank display name", theme("v3", "both", "{}", "{}", "{}")
                .replace("\"displayName\": \"v3\"", "\"displayName\": \" \""),
            "dark tokens on a light theme",
            theme("v4", "light", "{}", "{}", "{\"--ui-bg\": \"#000\"}"));
        // Each rejection must be a 400 whose detail starts with UITheme spec., which points at the
        // offending field path.
        bad.forEach((why, body) -> admin.post().uri(THEMES)
            .contentType(MediaType.APPLICATION_JSON).bodyValue(body).exchange()
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(detail -> assertThat(detail)
                .as(why).asString().startsWith("UITheme spec.")));

        // An update runs the validator too, here on an override.
        var overrides = "/apis/ui.halo.run/v1alpha1/uithemeoverrides";
        // The override is first created with a valid token so that the PUT below goes down the
        // update path.
        var created = post(overrides, """
            {"metadata": {"name": "v5"}, "spec": {"tokens": {"dark": {"--ui-bg": "#111"}}}}""");
        var spec = Map.of("tokens", Map.of("dark", Map.of("--ui-bg", "a;b")));
        // The PUT sends back the metadata from the create, so the token value a;b is the only
        // thing left to cause the 400.
        admin.put().uri(overrides + "/v5")
            .contentType(MediaType.APPLICATION_JSON)
            .bodyValue(Map.of("metadata", created.get("metadata"), "spec", spec)).exchange()
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("UIThemeOverride spec.tokens.dark.--ui-bg token value is empty or unsafe");
    }

    @Test
    void builtinThemesCannotBeChangedOverHttp() {
        // paper gets the ui.halo.run/builtin label set to true by rewriting the metadata inside
        // the JSON text.
        var builtin = post(THEMES, theme("paper", "both", "{}", "{}", "{}")
            .replace("{\"name\": \"paper\"}",
                "{\"name\": \"paper\", \"labels\": {\"ui.halo.run/builtin\": \"true\"}}"));
        // plain has no label and serves as the control case.
        var plain = post(THEMES, theme("plain", "both", "{}", "{}", "{}"));

        // PUT, PATCH and DELETE on the built-in theme each get 403 as a problem detail, and the
        // same body is sent with each of them.
        for (var method : List.of(HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE)) {
            admin.method(method).uri(THEMES + "/paper").contentType(MediaType.APPLICATION_JSON)
                .bodyValue(builtin).exchange()
                .expectStatus().isForbidden()
                .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
                .expectBody().jsonPath("$.detail")
                .isEqualTo("Built-in UI theme paper cannot be modified or deleted.");
        }
        // Reading a built-in theme is still allowed.
        admin.get().uri(THEMES + "/paper").exchange().expectStatus().isOk();

        // The same writes on an unlabelled theme succeed for the same admin, so the 403 comes from
        // the label and not from the role.
        admin.put().uri(THEMES + "/plain")
            .contentType(MediaType.APPLICATION_JSON).bodyValue(plain).exchange()
            .expectStatus().isOk();
        admin.delete().uri(THEMES + "/plain").exchange()
            .expectStatus().isOk();
    }

    @Test
    void indexHtmlGetsTheBootstrapScript() {
        // The marker comment in the head is the spot where the script is expected to be placed.
        var template = """
            <!DOCTYPE html>
            <html lang="en">
            <head>
              <meta charset="UTF-8">
              <meta name="color-scheme" content="light dark">
              <meta name="theme-color" content="#ffffff">
              <title>Console</title>
              <!-- halo-ui-theme -->
            </head>
            <body><div id="app"></div></body>
            </html>
            """;
        // emptyBootstrap gives the defaults checked below: appearance auto, both themes default,
        // and empty light and dark token maps.
        var html = uiThemeService.renderIndexHtml(template,
            uiThemeService.emptyBootstrap("console"));
        // The marker is replaced, not kept, and the script starts on the marker's own line with
        // the same two-space indent.
        assertThat(html)
            .doesNotContain("<!-- halo-ui-theme -->")
            .contains("<title>Console</title>\n  <script>(function () {")
            .contains("window.__HALO_UI_THEME__ = {\"surface\":\"console\"")
            .contains("\"appearance\":\"auto\",\"lightTheme\":\"default\","
                + "\"darkTheme\":\"default\",\"tokens\":{\"light\":{},\"dark\":{}}")
            .endsWith("})();\n</script>\n</head>\n<body><div id=\"app\"></div></body>\n</html>\n");

        // Without the marker the script goes before </head>; markup inside values is escaped.
        var noMarker = template.replace("  <!-- halo-ui-theme -->\n", "");
        html = uiThemeService.renderIndexHtml(noMarker,
            uiThemeService.emptyBootstrap("</script><b>"));
        assertThat(html).contains("\"surface\":\"\\u003c/script\\u003e\\u003cb\\u003e\"")
            .contains("</script></head>");
        // HTML that has neither the marker nor a </head> comes back unchanged.
        assertThat(uiThemeService.renderIndexHtml("<p>x</p>",
            uiThemeService.emptyBootstrap("uc"))).isEqualTo("<p>x</p>");
    }

    // Builds a UITheme JSON body in which name also serves as displayName, and the three token
    // arguments are spliced in as raw JSON text.
    private static String theme(String name, String appearance, String shared, String light,
        String dark) {
        return """
            {"metadata": {"name": "%s"},
             "spec": {"displayName": "%s", "appearance": "%s",
                      "tokens": {"shared": %s, "light": %s, "dark": %s}}}"""
            .formatted(name, name, appearance, shared, light, dark);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> post(String uri, Object body) {
        return admin.post().uri(uri).contentType(MediaType.APPLICATION_JSON)
            .bodyValue(body).exchange()
            .expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody();
    }
}
