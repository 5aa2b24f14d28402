/*
 * SMS providers; the lower-case names are the values stored in the SMS settings JSON.
 */
package run.halo.app.sms.constant;

public enum SmsProvider {
    local,
    aliyun,
    aliyunPnvs,
    tencent,
    ucloud
}
