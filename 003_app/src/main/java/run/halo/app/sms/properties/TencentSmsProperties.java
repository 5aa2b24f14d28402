/*
 * Plain holder for Tencent SMS credentials, region, app, signature, template and sender settings.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class TencentSmsProperties {
    private String secretId;

    private String secretKey;

    private String region;

    private String appId;

    private String signName;

    private String templateId;

    private String senderId;
}
