/*
 * Aliyun credentials, signature and template, used by both the SMS and the PNVS service.
 */
package run.halo.app.sms.properties;

import lombok.Data;

@Data
public class AliyunSmsProperties {
    private String accessKeyId;

    private String accessKeySecret;

    private String signName;

    private String templateCode;
}
