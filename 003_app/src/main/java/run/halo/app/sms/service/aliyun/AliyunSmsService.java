/*
 * Sends a verification code through the Aliyun SendSms action with the configured signature and
 * template, passing the code as the template's "code" parameter. A send succeeds only when the
 * reply's Code is OK.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.teaopenapi.Client;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.models.RuntimeOptions;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

import org.springframework.util.Assert;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.properties.AliyunSmsProperties;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

/**
 * Each send builds a new client from the current properties, so changed settings take effect at
 * the next send.
 */
public class AliyunSmsService extends AbstractSmsService {
    public AliyunSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        AliyunSmsProperties config = properties.getAliyun();
        // These assertions throw IllegalArgumentException before any network call; the access key
        // pair itself is not checked here.
        Assert.notNull(config, "Aliyun SMS configuration is required");
        Assert.hasText(config.getSignName(), "SMS sign name is required");
        Assert.hasText(config.getTemplateCode(), "SMS template code is required");
        var endpoint = endpoint("https://dysmsapi.aliyuncs.com");
        var client = new Client(new Config()
                .setAccessKeyId(config.getAccessKeyId()).setAccessKeySecret(config.getAccessKeySecret())
                .setRegionId("cn-hangzhou").setEndpoint(endpoint.getAuthority())
                .setProtocol(endpoint.getScheme()));
        // The code travels inside TemplateParam as a JSON string such as {"code":"123456"},
        // matching the template's code placeholder.
        var request = new OpenApiRequest().setQuery(Map.of(
                "PhoneNumbers", PhoneNumbers.stored(phoneNum),
                "SignName", config.getSignName(),
                "TemplateCode", config.getTemplateCode(),
                "TemplateParam", JsonUtils.objectToJson(Map.of("code", code))));

        // This describes an RPC-style SendSms call to API version 2017-05-25, signed with the
        // access key, sending a form body and expecting a JSON reply.
        var params = new Params().setAction("SendSms")
                .setVersion("2017-05-25").setProtocol("HTTPS").setPathname("/")
                .setMethod("POST").setAuthType("AK").setStyle("RPC")
                .setReqBodyType("formData").setBodyType("json");
        var response = client.callApi(params, request, new RuntimeOptions());
        // The "body" entry of the raw response map is converted to a JSON tree, which is null when
        // the entry is missing.
        JsonNode responseBody = JsonUtils.DEFAULT_JSON_MAPPER.valueToTree(response.get("body"));
        // Any Code other than "OK" counts as a failure. The exception text then carries the
        // reply's Message, or "Unknown error" when it has none.
        if (responseBody == null || !"OK".equals(responseBody.path("Code").asText())) {
            throw new IllegalStateException("Aliyun failed to send SMS: "
                    + (responseBody == null ? "Empty response" : responseBody.path("Message").asText("Unknown error")));
        }
    }
}
