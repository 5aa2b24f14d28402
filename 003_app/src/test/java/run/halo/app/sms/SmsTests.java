/*
 * Runs the SMS flows end to end through the HTTP routes and security chain with WebTestClient, on
 * an in-memory H2 database. Vendor requests go to an SmsGateway started in the test JVM, whose URL
 * is injected as halo.sms.endpoint-override. The gateway records every message, so a test reads
 * the sent code back from it. Each scenario first saves SMS settings as admin through the
 * sender-config route, then creates users whose password is "pw". The gateway and the database are
 * shared by every test, so each test uses its own usernames and phone numbers.
 */
package run.halo.app.sms;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.TestSupport;
import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.service.SmsService.SmsCodePurpose;
import stubs.SmsGateway;

/**
 * The SMS jobs through the real routes and security chain; vendor calls go to the stand-in
 * gateway of stubs/.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///sms-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/sms-tests",
    "halo.security.initializer.super-admin-password=pw"})
@AutoConfigureWebTestClient
@ExtendWith(OutputCaptureExtension.class)
class SmsTests {
    // Static, so it is running before the Spring context reads its URL. Messages from all tests
    // pile up here, which is why lastMessage filters by phone.
    static final SmsGateway gateway = start();

    // Credentials for the four domestic vendors, with no enclosing braces so they can be spliced
    // into a settings object. international() reuses the part from "tencent" on, which is the
    // tencent and ucloud sections.
    static final String VENDORS = """
        "aliyun":{"accessKeyId":"ak","accessKeySecret":"sk","signName":"Shop","templateCode":"T1"},
        "aliyunPnvs":{"accessKeyId":"ak","accessKeySecret":"sk","signName":"Shop","templateCode":"T2"},
        "tencent":{"secretId":"id","secretKey":"key","region":"ap-guangzhou","appId":"1400","templateId":"1"},
        "ucloud":{"publicKey":"pub","privateKey":"pri","projectId":"p","templateId":"UT1"}""";

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    SmsService smsService;

    @Autowired
    PhoneVerificationService phoneVerificationService;

    @DynamicPropertySource
    static void gatewayAddress(DynamicPropertyRegistry registry) {
        // The supplier is read when the context starts, after the gateway has picked its port.
        registry.add("halo.sms.endpoint-override", gateway::url);
    }

    @Test
    void sendCodeAndChangePhone() throws InterruptedException {
        // A 300 s code lifetime and no international section.
        saveSettings("tencent", 300, null).expectStatus().isNoContent();
        user("alice", "13800000001");
        user("bob", "+8613800000002");
        var alice = as("alice");

        sendCode(alice, "13900000011").expectStatus().isOk()
            .expectBody().jsonPath("$.message").isEqualTo("Verification code sent.");
        // The gateway saw the +86 form, so the number is normalized before it is sent.
        var code = lastMessage("+8613900000011");
        // A second send to the same number right away is refused while the first code is still
        // open.
        sendCode(alice, "13900000011").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(String.class,
                detail -> assertThat(detail).contains("sent recently"));
        // bob holds the number in another spelling
        sendCode(alice, "138-0000-0002")
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The phone number is already in use.");

        // A wrong code is rejected before any phone check.
        modifyPhone(alice, "13900000011", "000000").expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The verification code is wrong.");
        // A different spelling of the same number still matches the code, because both spellings
        // normalize to +8613900000011.
        modifyPhone(alice, "+86 139-0000-0011", code).expectStatus().isOk()
            .expectBody().jsonPath("$.message").isEqualTo("Phone number changed.");
        // The number is saved in the bare 11-digit stored form.
        assertThat(client.fetch(User.class, "alice").block().getSpec().getPhone())
            .isEqualTo("13900000011");
        // The code was consumed by the change, so using it again fails.
        modifyPhone(alice, "13900000011", code).expectStatus().isBadRequest();

        // a consumed code no longer blocks a new one; the same number is not a change
        sendCode(alice, "13900000011").expectStatus().isOk();
        modifyPhone(alice, "13900000011", lastMessage("+8613900000011"))
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The phone number is not changed.");

        // Cuts the code lifetime to 1 s for the expiry case.
        saveSettings("tencent", 1, null).expectStatus().isNoContent();
        sendCode(alice, "13900000012").expectStatus().isOk();
        // 1.1 s is past the 1 s lifetime.
        Thread.sleep(1100);
        modifyPhone(alice, "13900000012", lastMessage("+8613900000012"))
            .expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("The verification code has expired.");
        // An expired code does not block a new send to the same number.
        sendCode(alice, "13900000012").expectStatus().isOk();
    }

    @Test
    void verifyConnectionSendsWithUnsavedSettings() {
        user("carol", "13800000003");
        // The settings go in the request body and are not saved, and the ucloud test message goes
        // to carol's own number.
        as("carol").post().uri("/apis/api.console.halo.run/v1alpha1/users/-/sms-verify-connection")
            .bodyValue(settingsJson("ucloud", 300, null)).header("Content-Type", "application/json")
            .exchange().expectStatus().isOk();
        // ucloud receives the number as "(86)" followed by the national digits.
        assertThat(gateway.messages().getLast())
            .extracting(SmsGateway.Message::vendor, SmsGateway.Message::phone)
            .containsExactly("ucloud", "(86)13800000003");

        // Replacing templateId with an unrelated key leaves tencent without a template, and the
        // failure detail names TemplateId.
        as("carol").post().uri("/apis/api.console.halo.run/v1alpha1/users/-/sms-verify-connection")
            .bodyValue(settingsJson("tencent", 300, null).replace("\"templateId\":\"1\"", "\"x\":0"))
            .header("Content-Type", "application/json")
            .exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").value(String.class,
                detail -> assertThat(detail).startsWith("SMS test failed").contains("TemplateId"));
    }

    @Test
    void regionsListCnFirstAndAllowedRegions() {
        // Local delivery at home and tencent abroad, with only US allowed abroad.
        saveSettings("local", 300, international("tencent")).expectStatus().isNoContent();
        // CN comes first and is enabled. US is enabled by allowedRegions, and GB is not.
        webClient.get().uri("/apis/api.halo.run/v1alpha1/sms/regions").exchange()
            .expectStatus().isOk()
            .expectBody()
            .jsonPath("$[0].code").isEqualTo("CN")
            .jsonPath("$[0].enabled").isEqualTo(true)
            .jsonPath("$[?(@.code == 'US')].enabled").isEqualTo(true)
            .jsonPath("$[?(@.code == 'GB')].enabled").isEqualTo(false);
    }

    @Test
    void anonymousSendGivesLoginCodesToKnownAndSignUpCodesToUnknownPhones() {
        saveSettings("tencent", 300, null).expectStatus().isNoContent();
        user("dave", "13800000004");
        // Without a login, a login code for an unknown number gives 401, while a sign-up code for
        // a known number gives 400.
        anonymousSend("13900000021", "login").expectStatus().isUnauthorized();
        anonymousSend("13800000004", "sign").expectStatus().isBadRequest();
        anonymousSend("13900000021", "sign").expectStatus().isOk();
        anonymousSend("13800000004", "login").expectStatus().isOk();

        // the code holds its purpose
        var code = lastMessage("+8613800000004");
        // The code was issued for LOGIN, so checking it for SIGN_UP throws SmsError.
        assertThatThrownBy(() -> smsService.checkSmsCode("13800000004", code,
            SmsCodePurpose.SIGN_UP).block()).isInstanceOf(SmsError.class);
        smsService.verifySmsCode("13800000004", code, SmsCodePurpose.LOGIN).block();
    }

    @Test
    void phoneVerificationTokensLiveUntilExpiry() {
        saveSettings("tencent", 300, null).expectStatus().isNoContent();
        user("erin", "13800000005");
        // The spaced spelling still resolves to erin's account.
        var token = phoneVerificationService.sendVerificationCode("138 0000 0005").block();
        var other = phoneVerificationService.sendVerificationCode("13900000031").block();
        var codeToken = phoneVerificationService.getCodeToken(token).block();
        assertThat(codeToken.getCode()).isEqualTo(lastMessage("+8613800000005"));
        // The token holds the +86 form, not the stored form.
        assertThat(codeToken.getPhone()).isEqualTo("+8613800000005");
        assertThat(codeToken.getUsername()).isEqualTo("erin");
        // A number with no account yields the user name "anonymousUser".
        assertThat(phoneVerificationService.getCodeToken(other).block().getUsername())
            .isEqualTo("anonymousUser");

        phoneVerificationService.removeCodeToken(other).block();
        assertThat(phoneVerificationService.getCodeToken(other).blockOptional()).isEmpty();
        // past the 300 s expiry on the service's clock, however slowly this test ran
        ReflectionTestUtils.invokeMethod(phoneVerificationService, "setClock",
            Clock.offset(Clock.systemDefaultZone(), Duration.ofSeconds(300)));
        try {
            assertThat(phoneVerificationService.getCodeToken(token).blockOptional()).isEmpty();
        } finally {
            // Restored in finally because the service is a shared bean, and a shifted clock would
            // expire codes in later tests.
            ReflectionTestUtils.invokeMethod(phoneVerificationService, "setClock",
                Clock.systemDefaultZone());
        }
    }

    // Columns are the domestic provider, the international provider, the phone and the vendor the
    // gateway should record. An empty second column becomes null, so no international section is
    // saved. International aliyun is recorded as aliyunGlobe.
    @ParameterizedTest
    @CsvSource({
        "local,, 13900000041, local",
        "aliyun,, 13900000042, aliyun",
        "aliyunPnvs,, 13900000043, aliyunPnvs",
        "tencent,, 13900000044, tencent",
        "ucloud,, 13900000045, ucloud",
        "local, aliyun, +1 201-555-0123, aliyunGlobe",
        "local, tencent, +1 201-555-0124, tencent",
        "local, ucloud, +1 201-555-0125, ucloud"})
    void eachProviderDeliversTheCode(String provider, String internationalProvider, String phone,
        String vendor, CapturedOutput output) {
        saveSettings(provider, 300,
            internationalProvider == null ? null : international(internationalProvider))
            .expectStatus().isNoContent();
        // Sends through the service directly, with no HTTP call.
        var code = smsService.sendPhoneCode(phone).block().getCode();
        // The local provider writes the code to the log, which OutputCaptureExtension captures.
        if ("local".equals(vendor)) {
            assertThat(output).contains("verification code " + code);
            return;
        }
        var message = gateway.messages().getLast();
        assertThat(message.vendor()).isEqualTo(vendor);
        // Compares digits only, dropping the first digit of the input. "+1 201-555-0123" must end
        // in 2015550123, so each vendor may write the country prefix its own way.
        assertThat(message.phone().replaceAll("\\D", ""))
            .endsWith(phone.replaceAll("\\D", "").substring(1));
        assertThat(message.text()).contains(code);
    }

    @Test
    void codesMatchIgnoringCase() {
        // Stores a record directly, so its code can have mixed case.
        var record = new SmsCodeRecord();
        record.setMetadata(new Metadata());
        // The record is keyed by the phone and tagged LOGIN, so the check below finds it.
        record.getMetadata().setName(SmsCodeRecord.reservationName("13900000051"));
        record.getMetadata().setAnnotations(Map.of(SmsCodeRecord.PURPOSE_ANNO, "LOGIN"));
        record.setSpec(new SmsCodeRecord.CodeRecordSpec());
        record.getSpec().setCode("Ab12cD");
        record.getSpec().setCreateInstant(Instant.now());
        record.getSpec().setDuration(300);
        client.create(record).block();
        // "aB12Cd" differs from the stored "Ab12cD" only in case and passes.
        smsService.checkSmsCode("13900000051", "aB12Cd", SmsCodePurpose.LOGIN).block();
    }

    private static SmsGateway start() {
        try {
            // Port 0 lets the gateway take a free port. The IOException is wrapped because a
            // static initializer cannot throw a checked exception.
            return new SmsGateway(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String international(String provider) {
        // Enables international sending for US only. Adds the tencent and ucloud sections of
        // VENDORS and an aliyun section whose message holds {code}.
        return """
            {"enable":true,"allowedRegions":["US"],"provider":"%s",%s,
            "aliyun":{"accessKeyId":"ak","accessKeySecret":"sk","message":"Code {code}"}}"""
            .formatted(provider, VENDORS.substring(VENDORS.indexOf("\"tencent\"")));
    }

    private static String settingsJson(String provider, int timeout, String international) {
        // For example, ("tencent", 300, null) gives
        // {"enable":true,"provider":"tencent","timeout":300, followed by the four vendor sections
        // and the closing brace.
        return "{\"enable\":true,\"provider\":\"%s\",\"timeout\":%d,%s%s}".formatted(provider,
            timeout, VENDORS, international == null ? "" : ",\"international\":" + international);
    }

    private WebTestClient.ResponseSpec saveSettings(String provider, int timeout,
        String international) {
        // Saved as admin, and a successful save answers 204.
        return as("admin").post()
            .uri("/apis/api.console.halo.run/v1alpha1/notifiers/default-sms-notifier/sender-config")
            .header("Content-Type", "application/json")
            .bodyValue(settingsJson(provider, timeout, international))
            .exchange();
    }

    private WebTestClient.ResponseSpec sendCode(WebTestClient user, String phone) {
        return user.post().uri("/apis/api.console.halo.run/v1alpha1/users/-/send-sms-code")
            .bodyValue(Map.of("phoneNum", phone)).exchange();
    }

    private WebTestClient.ResponseSpec modifyPhone(WebTestClient user, String phone, String code) {
        return user.post().uri("/apis/api.console.halo.run/v1alpha1/users/-/modify-phone")
            .bodyValue(Map.of("phoneNum", phone, "code", code)).exchange();
    }

    private WebTestClient.ResponseSpec anonymousSend(String phone, String sendType) {
        // Adds a CSRF token, because the anonymous route gets no logged-in client from as().
        return webClient.mutateWith(csrf()).post()
            .uri("/apis/api.halo.run/v1alpha1/sms/anonymous/send")
            .bodyValue(Map.of("phoneNum", phone, "sendType", sendType)).exchange();
    }

    /** The code of the last message the gateway delivered to the phone. */
    private static String lastMessage(String phone) {
        // Scans newest first with an exact match, so the phone must be in the spelling the gateway
        // recorded, e.g. +8613900000011. Throws if nothing was sent there.
        return gateway.messages().reversed().stream()
            .filter(message -> message.phone().equals(phone))
            .findFirst().orElseThrow().text();
    }

    private WebTestClient as(String username) {
        // Every test user, admin included, has the password "pw".
        return TestSupport.as(webClient, username, "pw");
    }

    private void user(String name, String phone) {
        TestSupport.user(userService, passwordEncoder, name, "pw", null, phone);
    }
}
