/*
 * Settings for sending SMS to numbers outside the default region. These include an on/off switch,
 * the regions allowed, the chosen provider and credentials for each provider.
 */
package run.halo.app.sms.properties;

import java.util.Set;

import lombok.Data;

import run.halo.app.sms.constant.SmsProvider;

@Data
public class InternationalSmsProperties {
    private boolean enable;
    /**
     * Starts as an empty immutable set, so it is never null unless it is set to null explicitly.
     */
    private Set<String> allowedRegions = Set.of();
    private SmsProvider provider;

    private TencentSmsProperties tencent;
    private UcloudSmsProperties ucloud;
    private AliyunInternationalProperties aliyun;

    @Data
    public static class AliyunInternationalProperties {
        private String accessKeyId;
        private String accessKeySecret;
        private String senderId;
        private String message;
    }
}
