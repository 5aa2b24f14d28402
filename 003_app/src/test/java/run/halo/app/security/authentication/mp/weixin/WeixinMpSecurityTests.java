/*
 * Tests mini program sign-in against a WeChatServer and an SmsGateway started in the static
 * initializer and wired into the application through halo.weixin.mp.base-url and
 * halo.sms.endpoint-override. Each scenario first registers a code on WECHAT, then posts it.
 * signIn trades a login code mapped to an openId for a Token. phoneQuick posts a phone code with
 * that token as bearer. ok asserts 200 and reads the Token body. Users, connections and the
 * registration setting live in the shared context, so each test uses its own openIds, user names
 * and phone numbers.
 */
package run.halo.app.security.authentication.mp.weixin;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.TestSupport;
import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ReactiveExtensionClient;
import stubs.SmsGateway;
import stubs.WeChatServer;

/**
 * Mini program sign-in, phone quick bind and the token on later calls, through the application's
 * own chain, against the WeChat and SMS stand-ins.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///weixin-mp-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/weixin-mp-tests",
    "halo.weixin.mp.app-id=wx-app",
    "halo.weixin.mp.app-secret=wx-secret"})
@AutoConfigureWebTestClient
class WeixinMpSecurityTests {

    // Route that binds a phone number to the caller's mini program token.
    private static final String PHONE_QUICK = "/login/mp/weixin/phone-quick";

    // A user-center route that needs a signed-in user, used to tell real users from visitors.
    private static final String UC_ORDERS = "/apis/uc.api.ecommerce.halo.run/v1alpha1/orders";

    private static final WeChatServer WECHAT;

    private static final SmsGateway SMS;

    static {
        // The constructors throw IOException, which a static initializer cannot throw, so it is
        // wrapped unchecked.
        try {
            WECHAT = new WeChatServer(0, "wx-app", "wx-secret");
            SMS = new SmsGateway(0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @DynamicPropertySource
    static void standIns(DynamicPropertyRegistry registry) {
        // Given as suppliers, so the URLs are read when the context resolves the properties, after
        // both servers exist.
        registry.add("halo.weixin.mp.base-url", WECHAT::url);
        registry.add("halo.sms.endpoint-override", SMS::url);
    }

    @Autowired
    WebTestClient webClient;

    @Autowired
    UserService userService;

    @Autowired
    UserConnectionService connectionService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    ReactiveExtensionClient client;

    // Response body of both sign-in and phone binding: the bearer token and the user it stands
    // for.
    record Token(String token, String username) {
    }

    @Test
    void signInTradesTheLoginCodeForAToken() {
        // An openId bound to no account still gets a token, for the anonymous user.
        var visitor = signIn("open-1");
        assertThat(visitor.username()).isEqualTo("anonymousUser");
        // A visitor bound to no account is not a signed-in user.
        webClient.get().uri(UC_ORDERS).headers(bearer(visitor)).exchange()
            .expectStatus().isUnauthorized();
        // A code WeChat does not know (also a used one), and a forged token, are refused.
        webClient.post().uri("/login/mp/weixin").body(BodyInserters.fromFormData("code", "nope"))
            .exchange().expectStatus().isUnauthorized();
        // Appending one character to the token makes it unrecognized.
        webClient.get().uri(UC_ORDERS).headers(bearer(new Token(visitor.token() + "A", null)))
            .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void phoneQuickBindFindsOrRegistersTheAccount() {
        user("alice", "13900000001");
        // Lets unknown phones register, with customer as the default role.
        registration(true);
        // A phone that matches an existing user signs in as that user.
        assertThat(ok(phoneQuick(signIn("open-2"), "86", "13900000001")).username())
            .isEqualTo("alice");

        // An unknown phone creates a user with a wxmp- prefix, the phone in +86 form and the
        // default role.
        var newcomer = ok(phoneQuick(signIn("open-3"), "86", "13900000002"));
        var user = userService.getUser(newcomer.username()).block();
        assertThat(user.getMetadata().getName()).startsWith("wxmp-");
        assertThat(user.getSpec().getPhone()).isEqualTo("+8613900000002");
        assertThat(user.getSpec().getRoles()).containsExactly("customer");

        registration(false);
        // With registration off, an unknown phone is refused with 400, and no connection is saved
        // for the openId.
        phoneQuick(signIn("open-4"), "86", "13900000003").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail")
            .isEqualTo("The registration is not allowed by the administrator.");
        assertThat(connections("open-4")).isEmpty();

        // Without a mini program token (here a password user's), and with a blank code.
        WECHAT.phoneCode("for-alice", "86", "13900000001");
        webClient.post().uri(PHONE_QUICK).headers(TestSupport.basic("alice", "pass"))
            .body(BodyInserters.fromFormData("code", "for-alice"))
            .exchange().expectStatus().isUnauthorized()
            .expectBody().jsonPath("$.detail").isEqualTo("Sign in to the mini program first.");
        // A blank code is refused even with a valid mini program token.
        webClient.post().uri(PHONE_QUICK).headers(bearer(signIn("open-5")))
            .body(BodyInserters.fromFormData("code", " "))
            .exchange().expectStatus().isUnauthorized();
    }

    @Test
    void theBoundTokenAuthenticatesLaterCallsAsThatUser() {
        user("carol", "13900000004");
        var carol = ok(phoneQuick(signIn("open-6"), "86", "13900000004"));
        // The SMS test goes to the current user's own phone.
        webClient.post().uri("/apis/api.console.halo.run/v1alpha1/users/-/sms-verify-connection")
            .headers(bearer(carol))
            .bodyValue(Map.of("provider", "ucloud", "ucloud", Map.of("publicKey", "pub",
                "privateKey", "priv", "projectId", "shop", "templateId", "T1")))
            .exchange().expectStatus().isOk();
        // The gateway records the number as country code in parentheses followed by the local
        // number.
        assertThat(SMS.messages()).extracting(SmsGateway.Message::phone)
            .contains("(86)13900000004");
        // Past the user center's rule, to the order list.
        webClient.get().uri(UC_ORDERS).headers(bearer(carol)).exchange()
            .expectStatus().isOk();
    }

    @Test
    void bindingMovesTheOpenIdConnection() {
        user("dave", "13900000005");
        user("erin", "13900000006");
        // An anonymous visitor: the connection is made, and the next sign-in finds the account.
        var dave = ok(phoneQuick(signIn("open-7"), "86", "13900000005"));
        assertThat(connections("open-7")).containsExactly("dave");
        assertThat(signIn("open-7").username()).isEqualTo("dave");
        // A bound caller binding another account's phone: the openId moves to that account.
        assertThat(ok(phoneQuick(dave, "86", "13900000006")).username()).isEqualTo("erin");
        assertThat(connections("open-7")).containsExactly("erin");
        // WeChat gives a number that is no valid phone.
        phoneQuick(dave, "86", "12345").expectStatus().isUnauthorized();
    }

    private Token signIn(String openId) {
        // A random code per call keeps codes unique across calls, including repeated sign-ins with
        // one openId.
        var code = UUID.randomUUID().toString();
        WECHAT.loginCode(code, openId);
        return ok(webClient.post().uri("/login/mp/weixin")
            .body(BodyInserters.fromFormData("code", code)).exchange());
    }

    private WebTestClient.ResponseSpec phoneQuick(Token token, String countryCode, String number) {
        var code = UUID.randomUUID().toString();
        WECHAT.phoneCode(code, countryCode, number);
        return webClient.post().uri(PHONE_QUICK).headers(bearer(token))
            .body(BodyInserters.fromFormData("code", code)).exchange();
    }

    private static Token ok(WebTestClient.ResponseSpec response) {
        // Fails unless the status is 200, then reads the token and user name from the body.
        return response.expectStatus().isOk().expectBody(Token.class).returnResult()
            .getResponseBody();
    }

    private static Consumer<HttpHeaders> bearer(Token token) {
        return headers -> headers.setBearerAuth(token.token());
    }

    private List<String> connections(String openId) {
        // Reads the weixin-mp connections for an openId and maps them to user names, blocking for
        // the list.
        return connectionService.listByProviderUserId("weixin-mp", openId)
            .map(connection -> connection.getSpec().getUsername()).collectList().block();
    }

    private void user(String name, String phone) {
        TestSupport.user(userService, passwordEncoder, name, "pass", null, phone);
    }

    private void registration(boolean allowed) {
        // Writes the system setting group user as JSON; every call also sets the default role to
        // customer.
        TestSupport.setting(client, "system", "user",
            "{\"allowRegistration\":" + allowed + ",\"defaultRole\":\"customer\"}");
    }
}
