/*
 * Sends a verification code as a one-time-password text through the Aliyun global SMS API. sendSms
 * reads the international Aliyun settings from the shared properties and builds a new client on
 * every call. It fills the query with recipient, message and optional sender, then posts a
 * SendMessageToGlobe RPC request. Any ResponseCode other than OK becomes an IllegalStateException,
 * so callers learn of a failure only through the exception.
 */
package run.halo.app.sms.service.aliyun;

import com.aliyun.teaopenapi.Client;
import com.aliyun.teaopenapi.models.Config;
import com.aliyun.teaopenapi.models.OpenApiRequest;
import com.aliyun.teaopenapi.models.Params;
import com.aliyun.teautil.models.RuntimeOptions;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.properties.InternationalSmsProperties;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

public class AliyunInternationalSmsService extends AbstractSmsService {
    public AliyunInternationalSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) throws Exception {
        InternationalSmsProperties.AliyunInternationalProperties config = properties.getInternational().getAliyun();
        var endpoint = endpoint("https://dysmsapi.aliyuncs.com");
        var client = new Client(new Config()
                .setAccessKeyId(config.getAccessKeyId()).setAccessKeySecret(config.getAccessKeySecret())
                .setRegionId("cn-hangzhou").setEndpoint(endpoint.getAuthority())
                .setProtocol(endpoint.getScheme()));
        var query = new HashMap<String, String>();
        // The recipient is the normalized number with its first character dropped.
        query.put("To", PhoneNumbers.normalize(phone).substring(1));
        query.put("Type", "OTP");
        // Every {code} placeholder is replaced, so "Your code is {code}" with code 123456 becomes
        // "Your code is 123456".
        query.put("Message", config.getMessage().replace("{code}", code));
        // A null or blank sender ID leaves From out of the request entirely.
        if (config.getSenderId() != null && !config.getSenderId().isBlank()) {
            query.put("From", config.getSenderId());
        }

        var params = new Params()
                .setAction("SendMessageToGlobe").setVersion("2018-05-01").setProtocol("HTTPS")
                .setPathname("/").setMethod("POST").setAuthType("AK").setStyle("RPC")
                .setReqBodyType("formData").setBodyType("json");
        Map<String, ?> response = client.callApi(params, new OpenApiRequest()
                .setQuery(query), new RuntimeOptions());
        // A missing ResponseCode field fails the check below, just like any value other than OK.
        JsonNode responseBody = JsonUtils.DEFAULT_JSON_MAPPER.valueToTree(response.get("body"));
        if (responseBody == null || !"OK".equals(responseBody.path("ResponseCode").asText())) {
            throw new IllegalStateException("International SMS provider rejected the message");
        }
    }
}
