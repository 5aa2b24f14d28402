/*
 * Stand-in WeChat mini program server (a test double, not WeChat's). The shop's
 * WeChatMiniProgramService reaches it when the setting halo.weixin.mp.base-url names its address.
 * It answers the calls that service makes: GET /cgi-bin/token (access token for a registered
 * appid and secret), GET /sns/jscode2session (login code to openId) and
 * POST /wxa/business/getuserphonenumber (phone code to phone number, with a valid access token).
 * It knows only what it is given: the app (constructor), and each code, registered through
 * loginCode/phoneCode or POST /stub/login-code?code=&openid= and
 * POST /stub/phone-code?code=&countryCode=&purePhoneNumber=. Codes are used once, as WeChat's are;
 * errors come as errcode/errmsg. Run on its own:
 * java stubs/WeChatServer.java [port] [appid] [secret] (default 8098 wx-test-app wx-test-secret).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class WeChatServer {

    private static final Pattern CODE_FIELD = Pattern.compile("\"code\"\\s*:\\s*\"([^\"]*)\"");

    private final HttpServer server;

    private final String appId;

    private final String secret;

    private final Map<String, String> loginCodes = new ConcurrentHashMap<>();

    private final Map<String, String[]> phoneCodes = new ConcurrentHashMap<>();

    private final Map<String, Instant> accessTokens = new ConcurrentHashMap<>();

    public WeChatServer(int port, String appId, String secret) throws IOException {
        this.appId = appId;
        this.secret = secret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        var server = new WeChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 8098,
            args.length > 1 ? args[1] : "wx-test-app", args.length > 2 ? args[2] : "wx-test-secret");
        System.out.println("WeChat stand-in server on " + server.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The next jscode2session with this code answers this openId. */
    public void loginCode(String code, String openId) {
        loginCodes.put(code, openId);
    }

    /** The next getuserphonenumber with this code answers this number. */
    public void phoneCode(String code, String countryCode, String purePhoneNumber) {
        phoneCodes.put(code, new String[] {countryCode, purePhoneNumber});
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var query = query(exchange.getRequestURI().getRawQuery());
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            var reply = switch (exchange.getRequestURI().getPath()) {
                case "/cgi-bin/token" -> token(query);
                case "/sns/jscode2session" -> session(query);
                case "/wxa/business/getuserphonenumber" -> phone(query, body);
                case "/stub/login-code" -> {
                    loginCode(query.get("code"), query.get("openid"));
                    yield error(0, "ok");
                }
                case "/stub/phone-code" -> {
                    phoneCode(query.get("code"), query.get("countryCode"),
                        query.get("purePhoneNumber"));
                    yield error(0, "ok");
                }
                default -> error(-1, "system error");
            };
            var bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private String token(Map<String, String> query) {
        if (!"client_credential".equals(query.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        var refused = app(query);
        if (refused != null) {
            return refused;
        }
        var token = UUID.randomUUID().toString();
        accessTokens.put(token, Instant.now().plusSeconds(7200));
        return "{\"access_token\":\"" + token + "\",\"expires_in\":7200}";
    }

    private String session(Map<String, String> query) {
        var refused = app(query);
        if (refused != null) {
            return refused;
        }
        var openId = query.get("js_code") == null ? null : loginCodes.remove(query.get("js_code"));
        if (openId == null) {
            return error(40029, "invalid code");
        }
        return "{\"openid\":\"" + openId + "\",\"session_key\":\"" + UUID.randomUUID() + "\"}";
    }

    private String phone(Map<String, String> query, String body) {
        var expiresAt = query.get("access_token") == null ? null
            : accessTokens.get(query.get("access_token"));
        if (expiresAt == null || expiresAt.isBefore(Instant.now())) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        var code = CODE_FIELD.matcher(body);
        var phone = code.find() ? phoneCodes.remove(code.group(1)) : null;
        if (phone == null) {
            return error(40029, "invalid code");
        }
        var number = "86".equals(phone[0]) ? phone[1] : "+" + phone[0] + phone[1];
        return "{\"errcode\":0,\"errmsg\":\"ok\",\"phone_info\":{\"phoneNumber\":\"" + number
            + "\",\"purePhoneNumber\":\"" + phone[1] + "\",\"countryCode\":\"" + phone[0]
            + "\",\"watermark\":{\"timestamp\":" + Instant.now().getEpochSecond()
            + ",\"appid\":\"" + appId + "\"}}}";
    }

    /** Null when the appid and secret are the registered app's, else WeChat's error. */
    private String app(Map<String, String> query) {
        if (!appId.equals(query.get("appid"))) {
            return error(40013, "invalid appid");
        }
        return secret.equals(query.get("secret")) ? null : error(40125, "invalid appsecret");
    }

    private static String error(int code, String message) {
        return "{\"errcode\":" + code + ",\"errmsg\":\"" + message + "\"}";
    }

    private static Map<String, String> query(String rawQuery) {
        var values = new HashMap<String, String>();
        if (rawQuery != null) {
            Arrays.stream(rawQuery.split("&")).map(pair -> pair.split("=", 2))
                .forEach(pair -> values.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : ""));
        }
        return values;
    }
}
