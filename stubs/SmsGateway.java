/*
 * Stand-in SMS gateway (a test double, not a vendor server). The shop's SMS services reach it
 * when the setting halo.sms.endpoint-override names its address. It answers the calls they make:
 * Aliyun SendSms, SendSmsVerifyCode and SendMessageToGlobe (headers x-acs-action and an ACS3
 * Authorization, fields in the query), Tencent Cloud SendSms (header X-TC-Action, TC3
 * Authorization, JSON body) and UCloud SendUSMSMessage (JSON body with a Signature). It checks the
 * fields each call must carry, answers in that vendor's JSON shape (an error naming the first
 * missing field) and records each delivered message; GET /messages lists them, one JSON object a
 * line. Run on its own: java stubs/SmsGateway.java [port] (default 8099). Tests start it in
 * process on a free port.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public final class SmsGateway {

    /** One delivered message: the vendor, the phone as the vendor got it, and the text or code. */
    public record Message(String vendor, String phone, String text) {
    }

    private final HttpServer server;

    private final List<Message> messages = new CopyOnWriteArrayList<>();

    public SmsGateway(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        var gateway = new SmsGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("SMS stand-in gateway on " + gateway.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Message> messages() {
        return messages;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            var headers = exchange.getRequestHeaders();
            var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String[] reply;
            if ("GET".equals(exchange.getRequestMethod())) {
                reply = new String[] {"200", messages.stream()
                    .map(m -> json("vendor", m.vendor(), "phone", m.phone(), "text", m.text()))
                    .collect(Collectors.joining("\n"))};
            } else if (headers.containsKey("x-acs-action")) {
                reply = aliyun(headers.getFirst("x-acs-action"), headers.getFirst("Authorization"),
                    query(exchange.getRequestURI().getRawQuery()));
            } else if (headers.containsKey("X-TC-Action")) {
                reply = tencent(headers.getFirst("X-TC-Action"), headers.getFirst("Authorization"),
                    body);
            } else {
                reply = ucloud(body);
            }
            var bytes = reply[1].getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(Integer.parseInt(reply[0]), bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** Aliyun RPC: an error is HTTP 400 with Code and Message. */
    private String[] aliyun(String action, String authorization, Map<String, String> query) {
        var id = UUID.randomUUID().toString();
        var required = switch (action) {
            case "SendSms" -> List.of("PhoneNumbers", "SignName", "TemplateCode");
            case "SendSmsVerifyCode" ->
                List.of("PhoneNumber", "SignName", "TemplateCode", "TemplateParam");
            case "SendMessageToGlobe" -> List.of("To", "Message");
            default -> null;
        };
        if (required == null) {
            return new String[] {"404", json("Code", "InvalidAction.NotFound", "Message",
                "Unknown action " + action, "RequestId", id)};
        }
        var missing = authorization == null || !authorization.startsWith("ACS3-HMAC-SHA256")
            ? "Authorization" : missing(required, query);
        if (missing != null) {
            return new String[] {"400", json("Code", "Missing" + missing, "Message",
                missing + " is mandatory for this action.", "RequestId", id)};
        }
        return switch (action) {
            case "SendSms" -> {
                deliver("aliyun", query.get("PhoneNumbers"), query.get("TemplateParam"));
                yield new String[] {"200", json("Code", "OK", "Message", "OK", "BizId", id,
                    "RequestId", id)};
            }
            case "SendSmsVerifyCode" -> {
                deliver("aliyunPnvs", query.get("PhoneNumber"), query.get("TemplateParam"));
                yield new String[] {"200", "{\"Success\":true,\"Code\":\"OK\",\"Message\":\"OK\","
                    + "\"RequestId\":\"" + id + "\"}"};
            }
            default -> {
                deliver("aliyunGlobe", query.get("To"), query.get("Message"));
                yield new String[] {"200", json("ResponseCode", "OK", "MessageId", id,
                    "RequestId", id)};
            }
        };
    }

    /** Tencent Cloud: an error is HTTP 200 with Response.Error. */
    private String[] tencent(String action, String authorization, String body) {
        var id = UUID.randomUUID().toString();
        var fields = fields(body, "PhoneNumberSet", "SmsSdkAppId", "TemplateId",
            "TemplateParamSet");
        var missing = authorization == null || !authorization.startsWith("TC3-HMAC-SHA256")
            ? "Authorization" : !"SendSms".equals(action) ? "Action"
            : missing(List.of("PhoneNumberSet", "SmsSdkAppId", "TemplateId"), fields);
        if (missing != null) {
            return new String[] {"200", "{\"Response\":{\"Error\":" + json("Code",
                "MissingParameter", "Message", "The request is missing a required parameter `"
                    + missing + "`.") + ",\"RequestId\":\"" + id + "\"}}"};
        }
        var phone = fields.get("PhoneNumberSet");
        deliver("tencent", phone, fields.get("TemplateParamSet"));
        return new String[] {"200", "{\"Response\":{\"SendStatusSet\":[" + json("SerialNo", id,
            "PhoneNumber", phone, "Code", "Ok", "Message", "send success") + "],\"RequestId\":\""
            + id + "\"}}"};
    }

    /** UCloud: an error is a nonzero RetCode with a Message. */
    private String[] ucloud(String body) {
        var fields = fields(body, "Action", "PublicKey", "Signature", "PhoneNumbers.0",
            "TemplateId", "TemplateParams.0");
        var missing = missing(List.of("Action", "PublicKey", "Signature", "PhoneNumbers.0",
            "TemplateId"), fields);
        if (missing != null || !"SendUSMSMessage".equals(fields.get("Action"))) {
            return new String[] {"200", "{\"RetCode\":160,\"Action\":\"SendUSMSMessageResponse\","
                + "\"Message\":\"Missing params [" + (missing == null ? "Action" : missing)
                + "]\"}"};
        }
        deliver("ucloud", fields.get("PhoneNumbers.0"), fields.get("TemplateParams.0"));
        return new String[] {"200", "{\"RetCode\":0,\"Action\":\"SendUSMSMessageResponse\","
            + "\"SessionNo\":\"" + UUID.randomUUID() + "\"}"};
    }

    private void deliver(String vendor, String phone, String text) {
        messages.add(new Message(vendor, phone, text));
    }

    private static String missing(List<String> required, Map<String, String> values) {
        return required.stream()
            .filter(name -> values.get(name) == null || values.get(name).isBlank())
            .findFirst().orElse(null);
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

    /**
     * The named top-level fields of a flat JSON object (a one-element array gives that element;
     * null for a missing field or a JSON null).
     */
    private static Map<String, String> fields(String json, String... names) {
        var values = new HashMap<String, String>();
        for (var name : names) {
            var matcher = Pattern.compile("\"" + Pattern.quote(name)
                    + "\"\\s*:\\s*(\\[[^\\]]*]|\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)")
                .matcher(json);
            if (matcher.find() && !"null".equals(matcher.group(1))) {
                values.put(name, matcher.group(1).replaceAll("^\\[?\"?|\"?]?$", ""));
            }
        }
        return values;
    }

    /** A flat JSON object of string values. */
    private static String json(String... pairs) {
        var fields = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.append(i == 0 ? "" : ",").append('"').append(pairs[i]).append("\":\"")
                .append(String.valueOf(pairs[i + 1]).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
        }
        return "{" + fields + "}";
    }
}
