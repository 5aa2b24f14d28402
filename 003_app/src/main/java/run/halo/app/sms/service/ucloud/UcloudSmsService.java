/*
 * Sends a verification code through UCloud's signed HTTP API. sendSms collects the request
 * parameters into one map. getSignature then sorts the keys and joins each key and value, followed
 * by the private key. It takes a SHA-1 digest of that string, which formatBytes2HexString renders
 * as lowercase hex. The signature is added to the same map, which is then posted as JSON. A
 * non-2xx status, or a nonzero RetCode in the parsed Response, throws an Exception that carries
 * the provider's text.
 */
package run.halo.app.sms.service.ucloud;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.codec.digest.DigestUtils;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.properties.UcloudSmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

public class UcloudSmsService extends AbstractSmsService {
    private static final String action = "SendUSMSMessage";
    private static final String baseUrl = "https://api.ucloud.cn";

    public UcloudSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phoneNum, String code) throws Exception {
        UcloudSmsProperties properties = this.properties.getUcloud();
        // @see run.halo.app.sms.service.ucloud.UcloudSmsService.getSignature
        Map<String, String> baseMap = new HashMap<>() {
            {
                put("Action", action);
                put("PublicKey", properties.getPublicKey());
                put("ProjectId", properties.getProjectId());

                String canonical = PhoneNumbers.normalize(phoneNum);
                PhoneNumberUtil util = PhoneNumberUtil.getInstance();
                // "ZZ" is libphonenumber's unknown-region code, so parsing succeeds only when the
                // normalized string carries its own country calling code. For example,
                // +8613800000000 becomes (86)13800000000 on the next line.
                Phonenumber.PhoneNumber parsed = util.parse(canonical, "ZZ");
                // 号码格式为 (国家码)国内号码
                put("PhoneNumbers.0", "(" + parsed.getCountryCode() + ")" + util.getNationalSignificantNumber(parsed));
                put("TemplateId", properties.getTemplateId());
                // When SigContent is null or blank it is omitted, so it is absent from both the
                // request and the signed string.
                if (properties.getSigContent() != null && !properties.getSigContent().isBlank()) {
                    put("SigContent", properties.getSigContent());
                }
                // The ".0" suffixes address the first array element in flattened form, so exactly
                // one number and one template value are sent.
                put("TemplateParams.0", code);
            }
        };
        // Every parameter must already be in the map at this point. Signature is added only
        // afterward, so it is never part of its own signed string.
        String signature = getSignature(baseMap, properties.getPrivateKey());
        baseMap.put("Signature", signature);
        // 默认生成UserAgent
        String ua = String.format("Java/%s Java-SDK/%s", System.getProperty("java.version"), "1.0.0");
        OkHttpClient okHttpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(MediaType.get("application/json; charset=utf-8"),
            JsonUtils.objectToJson(baseMap));
        Request request = new Request.Builder()
            .header("User-Agent", ua)
            .url(endpoint(baseUrl).toString())
            .post(body)
            .build();
        okhttp3.Response response = okHttpClient.newCall(request).execute();
        // isSuccessful covers HTTP 200–299. A 2xx reply can still report failure, which is why
        // RetCode is checked next.
        if (response.isSuccessful()) {
            UcloudSmsService.Response resp = JsonUtils.jsonToObject(response.body().string(), UcloudSmsService.Response.class);
            if (resp.getRetCode() != 0) {
                throw new Exception(resp.getMessage());
            }
        } else {
            throw new Exception(response.body().string());
        }
    }

    private String getSignature(Map<String, String> params, String privateKey) {
        // Keys sort in natural String order, so the current set signs as Action, PhoneNumbers.0,
        // ProjectId, PublicKey, SigContent, TemplateId, TemplateParams.0.
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);
        String str = "";
        for (String key : keys) {
            // No separator is used: "Action" is joined directly to "SendUSMSMessage", and so on. A
            // null value makes concat throw NullPointerException.
            str = str.concat(key).concat(params.get(key));
        }
        str = str.concat(privateKey);
        // SHA-1 yields 20 bytes, so the signature is always 40 hex characters.
        return formatBytes2HexString(DigestUtils.sha1(str));
    }

    private static String formatBytes2HexString(final byte[] data) {
        // Null or empty input gives "", which getSignature never passes because a digest is never
        // empty.
        if ((data == null) || (data.length == 0)) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (byte byt : data) {
            // For a byte argument, Formatter adds 256 to negative values, so -1 prints as "ff" and
            // 10 prints as "0a".
            sb.append(String.format("%02x", byt));
        }
        return sb.toString();
    }

    @Data
    public static class Response {
        @JsonProperty("Action")
        private String action;
        @JsonProperty("Message")
        private String message;
        /**
         * This is a primitive int, so a reply without RetCode deserializes to 0 and passes the
         * check in sendSms.
         */
        @JsonProperty("RetCode")
        private int retCode;
        @JsonProperty("SessionNo")
        private String sessionNo;
        @JsonProperty("UserId")
        private String userId;
    }
}
