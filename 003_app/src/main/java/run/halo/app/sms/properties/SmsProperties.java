/*
 * Top-level SMS settings: the switch, the provider, code lifetime and length, per-provider
 * credentials, and nested international settings.
 */
package run.halo.app.sms.properties;

import lombok.Data;

import run.halo.app.sms.constant.SmsProvider;

@Data
public class SmsProperties {
    private boolean enable;
    private InternationalSmsProperties international;
    private SmsProvider provider = SmsProvider.local;
    /**
     * Defaults are a timeout of 300 and six-digit codes.
     */
    private Integer timeout = 300;
    private Integer codeLength = 6;

    private AliyunSmsProperties aliyun;
    private AliyunSmsProperties aliyunPnvs;

    private TencentSmsProperties tencent;

    private UcloudSmsProperties ucloud;
}
