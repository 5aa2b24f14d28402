/*
 * Exercises the security chain over HTTP inside one shared Spring context. It covers form sign-in
 * with CSRF, HTTP Basic, the private-site setting, the phone step of profile completion, and the
 * role rules of console and user-center routes. Users are created directly through UserService by
 * user. formLogin and sendPhoneCode act like a browser: they scrape the _csrf hidden input with
 * CSRF_INPUT and carry the SESSION cookie from one response into the next request. Because the
 * context, database and settings are shared, each test creates its own user names. The
 * private-site test turns the login-required setting off in a finally block, so later tests see an
 * open site.
 */
package run.halo.app.security;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.TestSupport.basic;

import java.util.Map;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.MediaType;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.TestSupport;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * Sign-in, private site, profile completion and API rules through the application's own chain.
 * The first admin comes from the initializer settings below.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///security-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/security-tests",
    "halo.security.initializer.super-admin-username=root",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
@ExtendWith(OutputCaptureExtension.class)
class SecurityTests {

    // Captures the value of the hidden _csrf input; it expects the name attribute before the value
    // attribute within one tag.
    private static final Pattern CSRF_INPUT = Pattern.compile("name=\"_csrf\"[^>]*value=\"([^\"]+)\"");

    @Autowired
    WebTestClient webClient;

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    ReactiveExtensionClient client;

    @Test
    void firstAdminSignsInWithFormAndBasic() {
        // No earlier session, so formLogin takes the cookie the login page issues.
        var session = formLogin(null, "root", "root-pass");
        assertThat(session.location()).isEqualTo("/");
        webClient.get().uri("/api/v1alpha1/configmaps").cookie("SESSION", session.cookie())
            .exchange().expectStatus().isOk();
        // A wrong password still answers 302, but to /login?error.
        assertThat(formLogin(null, "root", "wrong").location()).isEqualTo("/login?error");

        // Basic needs no CSRF token.
        webClient.post().uri("/api/v1alpha1/configmaps").headers(basic("root", "root-pass"))
            .bodyValue(Map.of("metadata", Map.of("name", "by-basic")))
            .exchange().expectStatus().isOk();
        // Wrong Basic credentials get 401, not a redirect to the login page.
        webClient.get().uri("/api/v1alpha1/configmaps").headers(basic("root", "wrong"))
            .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void privateSiteClosesPublicPathsToAnonymousCallers() {
        // Turns the private site on; the finally block turns it off again even if an assertion
        // fails.
        loginRequired(true);
        try {
            // JSON callers get 401, while the HTML page load below is redirected to /login
            // instead.
            webClient.get().uri("/apis/api.halo.run/v1alpha1/anything")
                .accept(MediaType.APPLICATION_JSON).exchange().expectStatus().isUnauthorized();
            webClient.get().uri("/apis/uc.api.halo.run/v1alpha1/ui-themes/bootstrap")
                .accept(MediaType.APPLICATION_JSON).exchange().expectStatus().isUnauthorized();
            webClient.get().uri("/shop/products").accept(MediaType.TEXT_HTML).exchange()
                .expectStatus().isFound().expectHeader().valueEquals("Location", "/login");
            webClient.get().uri("/login").exchange().expectStatus().isOk();
            // The SMS routes stay open on a private site; any status but 401 or 302 is accepted,
            // since only reaching the handler matters.
            for (var sms : new String[] {"regions", "anonymous/send"}) {
                webClient.get().uri("/apis/api.halo.run/v1alpha1/sms/" + sms).exchange()
                    .expectStatus().value(status -> assertThat(status).isNotIn(401, 302));
            }
            // A signed-in user passes the private site, but still not a console rule.
            user("alice", "13800138000");
            // A customer with a phone passes the private site, yet the console products route
            // still answers 403.
            webClient.get().uri("/shop/products").headers(basic("alice", "pass"))
                .exchange().expectStatus().value(status -> assertThat(status).isNotIn(401, 302, 403));
            webClient.get().uri("/apis/console.api.ecommerce.halo.run/v1alpha1/products")
                .headers(basic("alice", "pass")).exchange().expectStatus().isForbidden();
        } finally {
            loginRequired(false);
        }
        // Once the setting is off, the same public paths are open again to anonymous callers.
        for (var open : new String[] {"/apis/api.halo.run/v1alpha1/anything", "/shop/products",
            "/apis/mp.api.ecommerce.halo.run/v1alpha1/products"}) {
            webClient.get().uri(open).accept(MediaType.APPLICATION_JSON).exchange()
                .expectStatus().value(status -> assertThat(status).isNotIn(401, 302, 403));
        }
    }

    @Test
    void incompleteProfileIsRedirectedOrRefused() {
        // A user without a phone has an incomplete profile.
        user("no-phone", null);
        // A page load is saved and redirected; signing in later returns to it.
        var redirect = webClient.get().uri("/shop/cart").accept(MediaType.TEXT_HTML)
            .headers(basic("no-phone", "pass")).exchange()
            .expectStatus().isFound()
            .expectHeader().valueEquals("Location", "/complete-profile/phone")
            .returnResult(String.class);
        var session = redirect.getResponseCookies().getFirst("SESSION").getValue();
        assertThat(formLogin(session, "no-phone", "pass").location()).startsWith("/shop/cart");

        // API calls and XHR page loads get the problem detail.
        webClient.get().uri("/apis/api.console.halo.run/v1alpha1/users/-/profile")
            .headers(basic("no-phone", "pass")).exchange()
            .expectStatus().isForbidden()
            .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .expectBody()
            .jsonPath("$.type").isEqualTo("phone-required")
            .jsonPath("$.title").isEqualTo("Profile completion required");
        // The X-Requested-With header makes a page load behave like an API call: 403 instead of a
        // redirect.
        webClient.get().uri("/shop/cart").accept(MediaType.TEXT_HTML)
            .header("X-Requested-With", "XMLHttpRequest").headers(basic("no-phone", "pass"))
            .exchange().expectStatus().isForbidden();

        // Exempt paths, and the admin (who has no phone either), pass.
        webClient.get().uri("/login").headers(basic("no-phone", "pass"))
            .exchange().expectStatus().isOk();
        // The SMS regions route is exempt, since the phone step needs it.
        webClient.get().uri("/apis/api.halo.run/v1alpha1/sms/regions")
            .headers(basic("no-phone", "pass")).exchange().expectStatus().isOk();
        // The admin also has no phone, but the check lets it through; 404 instead of the redirect
        // shows the request went past the profile check.
        webClient.get().uri("/shop/cart").accept(MediaType.TEXT_HTML)
            .headers(basic("root", "root-pass")).exchange().expectStatus().isNotFound();
    }

    @Test
    void phoneStepSendsAndConfirmsACodeThenReturnsToTheSavedPage(CapturedOutput output) {
        user("newcomer", null);
        // A session that is signed in but has no phone; its page loads go to the phone step.
        var session = formLogin(null, "newcomer", "pass").cookie();
        webClient.get().uri("/shop/products").accept(MediaType.TEXT_HTML)
            .cookie("SESSION", session).exchange()
            .expectStatus().isFound()
            .expectHeader().valueEquals("Location", "/complete-profile/phone");
        var token = sendPhoneCode(session, "13900000061");
        // The local provider prints the code, so it is read from captured stdout. The last match
        // is taken because earlier tests may have printed other codes.
        var code = Pattern.compile("verification code (\\w+)").matcher(output.getOut())
            .results().toList().getLast().group(1);

        // A correct code answers 303 back to the page saved before the redirect.
        webClient.post().uri("/complete-profile/phone").cookie("SESSION", session)
            .body(BodyInserters.fromFormData("phoneNum", "13900000061").with("phoneRegion", "CN")
                .with("code", code).with("_csrf", token))
            .exchange().expectStatus().isSeeOther()
            .expectHeader().valueEquals("Location", "/shop/products");
        // With the phone confirmed, the same session reaches the user-center orders.
        webClient.get().uri("/apis/uc.api.ecommerce.halo.run/v1alpha1/orders")
            .cookie("SESSION", session).exchange().expectStatus().isOk();
    }

    @Test
    void phoneStepShowsAWrongCodeOnThePage() {
        user("wrong-code", null);
        var session = formLogin(null, "wrong-code", "pass").cookie();
        var token = sendPhoneCode(session, "13900000062");
        // A wrong code answers 400 and renders the page again with the error and the code field.
        webClient.post().uri("/complete-profile/phone").cookie("SESSION", session)
            .body(BodyInserters.fromFormData("phoneNum", "13900000062").with("phoneRegion", "CN")
                .with("code", "000000").with("_csrf", token))
            .exchange().expectStatus().isBadRequest()
            .expectBody(String.class).value(page -> assertThat(page)
                .contains("The verification code is wrong.", "name=\"code\""));
        // The phone is stored only after a confirmed code, so it stays null here.
        assertThat(client.fetch(User.class, "wrong-code").block().getSpec().getPhone()).isNull();
    }

    @Test
    void consoleRoutesNeedTheAdminAndUserCenterASignedInUser() {
        user("bob", "13800138001");
        // A customer can neither write console data nor read another user.
        webClient.post().uri("/api/v1alpha1/configmaps").headers(basic("bob", "pass"))
            .bodyValue(Map.of("metadata", Map.of("name", "by-bob")))
            .exchange().expectStatus().isForbidden();
        webClient.get().uri("/api/v1alpha1/users/root").headers(basic("bob", "pass"))
            .exchange().expectStatus().isForbidden();
        // Users created by user get the customer role, which the admin can see.
        webClient.get().uri("/api/v1alpha1/users/bob").headers(basic("root", "root-pass"))
            .exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.spec.roles[0]").isEqualTo("customer");

        // The user-center route needs a signed-in user: 401 for anonymous JSON calls, 200 for a
        // customer.
        webClient.get().uri("/apis/uc.api.ecommerce.halo.run/v1alpha1/orders")
            .accept(MediaType.APPLICATION_JSON).exchange().expectStatus().isUnauthorized();
        webClient.get().uri("/apis/uc.api.ecommerce.halo.run/v1alpha1/orders")
            .headers(basic("bob", "pass")).exchange().expectStatus().isOk();
    }

    private void user(String name, String phone) {
        // Each test user gets the shared test password and no display name; a null phone leaves
        // the profile incomplete.
        TestSupport.user(userService, passwordEncoder, name, "pass", null, phone);
    }

    /**
     * With the local SMS provider, opens the phone page and sends a code from its form; gives
     * the form's token.
     */
    private String sendPhoneCode(String session, String phone) {
        // Switches the default SMS notifier to the local provider as the admin before each send,
        // so tests do not depend on one another's order.
        webClient.post()
            .uri("/apis/api.console.halo.run/v1alpha1/notifiers/default-sms-notifier/sender-config")
            .headers(basic("root", "root-pass")).contentType(MediaType.APPLICATION_JSON)
            .bodyValue("{\"enable\":true,\"provider\":\"local\"}")
            .exchange().expectStatus().isNoContent();
        var page = webClient.get().uri("/complete-profile/phone").cookie("SESSION", session)
            .exchange().expectStatus().isOk().expectBody(String.class).returnResult()
            .getResponseBody();
        var matcher = CSRF_INPUT.matcher(page);
        // The phone page must carry a CSRF token; the same token is reused for sending and for
        // confirming.
        assertThat(matcher.find()).isTrue();
        // The send answers 200 with a fragment containing the code input.
        webClient.post().uri("/complete-profile/phone/send-code").cookie("SESSION", session)
            .body(BodyInserters.fromFormData("phoneNum", phone).with("phoneRegion", "CN")
                .with("_csrf", matcher.group(1)))
            .exchange().expectStatus().isOk()
            .expectBody(String.class).value(body -> assertThat(body).contains("name=\"code\""));
        return matcher.group(1);
    }

    private void loginRequired(boolean required) {
        // Writes the system setting group basic as JSON, toggling whether anonymous callers are
        // let in.
        TestSupport.setting(client, "system", "basic",
            "{\"loginRequiredForAccess\":" + required + "}");
    }

    // The Location header after the login post, and the session cookie to use from then on.
    record SignIn(String location, String cookie) {
    }

    /**
     * Signs in through the login page like a browser: its form token, then the form post.
     */
    private SignIn formLogin(String session, String username, String password) {
        // A SESSION cookie is sent only when one is given, so a saved request in it survives until
        // sign-in.
        var page = webClient.get().uri("/login")
            .cookies(cookies -> {
                if (session != null) {
                    cookies.add("SESSION", session);
                }
            })
            .exchange().expectStatus().isOk().returnResult(String.class);
        var pageCookie = page.getResponseCookies().getFirst("SESSION");
        // Keeps the given session when the login page sets no new cookie.
        var cookie = pageCookie != null ? pageCookie.getValue() : session;
        // The body comes back as streamed chunks, so they are joined before the token is searched
        // for.
        var matcher = CSRF_INPUT.matcher(String.join("", page.getResponseBody().collectList()
            .block()));
        assertThat(matcher.find()).isTrue();
        var result = webClient.post().uri("/login").cookie("SESSION", cookie)
            .body(BodyInserters.fromFormData("username", username)
                .with("password", password).with("_csrf", matcher.group(1)))
            .exchange().expectStatus().isFound().returnResult(Void.class);
        // Sign-in may issue a new session cookie; without one the earlier cookie stays in use.
        var newCookie = result.getResponseCookies().getFirst("SESSION");
        return new SignIn(result.getResponseHeaders().getLocation().toString(),
            newCookie != null ? newCookie.getValue() : cookie);
    }
}
