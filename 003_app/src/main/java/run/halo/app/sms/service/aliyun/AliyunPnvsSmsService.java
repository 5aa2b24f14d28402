/*
 * Sends a numeric verification code through the Aliyun SendSmsVerifyCode action. sendSms first
 * checks the PNVS credentials, sign name, template code, the code and the shared timeout, so bad
 * input fails with an IllegalArgumentException from Assert before any network call. It then builds
 * a new client and posts the request, passing the timeout in minutes to the template and in
 * seconds as the valid time. A send succeeds only when Success is true and Code is OK.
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

public class AliyunPnvsSmsService extends AbstractSmsService {
    public AliyunPnvsSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        AliyunSmsProperties config = properties.getAliyunPnvs();
        Assert.notNull(config, "Aliyun PNVS configuration is required");
        Assert.hasText(config.getAccessKeyId(), "AccessKey ID is required");
        Assert.hasText(config.getAccessKeySecret(), "AccessKey Secret is required");
        Assert.hasText(config.getSignName(), "SMS sign name is required");
        Assert.hasText(config.getTemplateCode(), "SMS template code is required");
        // The code must be 4 to 8 digits, so "12345" passes while "123" and "12a45" fail.
        Assert.isTrue(code != null && code.matches("[0-9]{4,8}"), "SMS code must contain 4 to 8 digits");
        Integer timeout = properties.getTimeout();
        // Whole minutes are required because the template receives timeout / 60. For example, 300
        // seconds gives min "5" and ValidTime "300", while 90 seconds is rejected.
        Assert.isTrue(timeout != null && timeout > 0 && timeout % 60 == 0,
                "SMS timeout must be a positive multiple of 60 seconds for Aliyun PNVS");

        var endpoint = endpoint("https://dypnsapi.aliyuncs.com");
        var client = new Client(new Config()
                .setAccessKeyId(config.getAccessKeyId()).setAccessKeySecret(config.getAccessKeySecret())
                .setRegionId("cn-hangzhou").setEndpoint(endpoint.getAuthority())
                .setProtocol(endpoint.getScheme()));
        // Map.of rejects null values, and the assertions above keep the configured values, the
        // code and the timeout non-null. The number keeps only what follows the first three
        // characters of its normalized form.
        var request = new OpenApiRequest().setQuery(Map.of(
                "PhoneNumber", PhoneNumbers.normalize(phoneNum).substring(3),
                "SignName", config.getSignName(),
                "TemplateCode", config.getTemplateCode(),
                "TemplateParam", JsonUtils.objectToJson(Map.of(
                        "code", code, "min", String.valueOf(timeout / 60))),
                "ValidTime", timeout.toString()));

        var params = new Params().setAction("SendSmsVerifyCode")
                .setVersion("2017-05-25").setProtocol("HTTPS").setPathname("/")
                .setMethod("POST").setAuthType("AK").setStyle("RPC")
                .setReqBodyType("formData").setBodyType("json");
        var response = client.callApi(params, request, new RuntimeOptions());
        JsonNode responseBody = JsonUtils.DEFAULT_JSON_MAPPER.valueToTree(response.get("body"));
        if (responseBody == null
                || !responseBody.path("Success").asBoolean()
                || !"OK".equals(responseBody.path("Code").asText())) {
            throw new IllegalStateException("Aliyun PNVS failed to send SMS: "
                    + (responseBody == null ? "Empty response" : responseBody.path("Code").asText("Unknown error")));
        }
    }
}
