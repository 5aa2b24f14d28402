/*
 * Sends a one-time code by text message through Tencent Cloud's generic API client. Credentials,
 * region and template settings come from the shared SmsProperties. A SendSms request is built as a
 * JSON map, and the JSON reply is mapped onto the nested SmsResponse, Response and SendStatusSet
 * classes. sendSms returns normally only when every reported send status is ok. A missing reply, a
 * missing or empty status list, or any non-ok status throws. A new client is built on every call,
 * so no client state carries over between sends.
 */
package run.halo.app.sms.service.tencent;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.tencentcloudapi.common.CommonClient;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.springframework.util.CollectionUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.properties.TencentSmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

@Slf4j
public class TencentSmsService extends AbstractSmsService {

    public TencentSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {

        TencentSmsProperties smsProperties = this.properties.getTencent();

        // 实例化一个认证对象，入参需要传入腾讯云账户 SecretId 和 SecretKey，此处还需注意密钥对的保密
        Credential cred =
            new Credential(smsProperties.getSecretId(), smsProperties.getSecretKey());
        // 实例化一个http选项，可选的，没有特殊需求可以跳过
        HttpProfile httpProfile = new HttpProfile();
        var endpoint = endpoint("https://sms.tencentcloudapi.com");
        httpProfile.setEndpoint(endpoint.getAuthority());
        httpProfile.setProtocol(endpoint.getScheme() + "://");

        // 实例化一个client选项，可选的，没有特殊需求可以跳过
        ClientProfile clientProfile = new ClientProfile();
        clientProfile.setHttpProfile(httpProfile);
        // 实例化要请求产品的client对象, clientProfile是可选的
        CommonClient client = new CommonClient("sms", "2021-01-11", cred,
            smsProperties.getRegion(), clientProfile
        );
        Map<String, Object> params = new HashMap<>();
        // The set holds exactly one normalized number, so one status entry is expected back,
        // though the loop below still checks every entry it gets.
        params.put("PhoneNumberSet", Collections.singleton(PhoneNumbers.normalize(phoneNum)));
        params.put("SmsSdkAppId", smsProperties.getAppId());
        // SignName and SenderId are left out of the request entirely when null or blank, rather
        // than being sent as empty strings.
        if (smsProperties.getSignName() != null && !smsProperties.getSignName().isBlank()) {
            params.put("SignName", smsProperties.getSignName());
        }
        if (smsProperties.getSenderId() != null && !smsProperties.getSenderId().isBlank()) {
            params.put("SenderId", smsProperties.getSenderId());
        }
        params.put("TemplateId", smsProperties.getTemplateId());
        // The code is the only template parameter passed, so the configured template is expected
        // to take a single value.
        params.put("TemplateParamSet", Collections.singleton(code));
        // call returns the raw reply body as a string, and any exception it raises leaves sendSms
        // unchanged because the method declares throws Exception.
        String resp = client.call("SendSms", JsonUtils.objectToJson(params));
        SmsResponse smsResponse = JsonUtils.jsonToObject(resp, SmsResponse.class);

        // A null parse result, a null Response or a null or empty SendStatusSet all count as
        // failure, so an unexpected reply shape is never treated as success.
        if (smsResponse == null || smsResponse.getResponse() == null
            || CollectionUtils.isEmpty(smsResponse.getResponse().getSendStatusSet())) {
            throw new IllegalStateException("SMS provider returned no send status");
        }
        for (var sendStatus : smsResponse.getResponse().getSendStatusSet()) {
            // The comparison ignores case, so "Ok" as in the sample reply below passes. One
            // failing number rejects the whole send.
            if (!"ok".equalsIgnoreCase(sendStatus.getCode())) {
                throw new IllegalStateException("SMS provider rejected the message");
            }
        }
    }

    /**
     * <p>
     * {
     * "Response": {
     * "SendStatusSet": [
     * {
     * "Fee": 1,
     * "SessionContext": "",
     * "Code": "Ok",
     * "SerialNo": "5000:16166856694914424361",
     * "Message": "send success",
     * "IsoCode": "CN",
     * "PhoneNumber": "+8613800000000"
     * }
     * ],
     * "RequestId": "53be2113720377b2d5955bc761befb69"
     * }
     * }
     */
    @Data
    public static class SmsResponse {
        @JsonProperty("Response")
        private Response response;
    }

    @Data
    public static class Response {
        @JsonProperty("RequestId")
        private String requestId;
        /**
         * sendSms reads only this list and the Code of each entry.
         */
        @JsonProperty("SendStatusSet")
        private List<SendStatusSet> sendStatusSet;
    }

    @Data
    public static class SendStatusSet {
        @JsonProperty("SerialNo")
        private String serialNo;
        @JsonProperty("PhoneNumber")
        private String phoneNumber;
        @JsonProperty("Fee")
        private Integer fee;
        @JsonProperty("SessionContext")
        private String sessionContext;
        @JsonProperty("Code")
        private String code;
        @JsonProperty("Message")
        private String message;
        @JsonProperty("IsoCode")
        private String isoCode;
    }
}
