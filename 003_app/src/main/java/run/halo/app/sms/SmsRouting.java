/*
 * Picks the service that sends an SMS to a number outside mainland China. The config is validated
 * again, the number's region must be in the allowed list, and the configured provider decides
 * which service is built. PhoneBindingService calls this only for its exceptions and ignores the
 * returned service.
 */
package run.halo.app.sms;

import run.halo.app.sms.exception.SmsInputException;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;
import run.halo.app.sms.service.aliyun.AliyunInternationalSmsService;
import run.halo.app.sms.service.tencent.TencentSmsService;
import run.halo.app.sms.service.ucloud.UcloudSmsService;

public final class SmsRouting {
    private SmsRouting() {
    }

    public static AbstractSmsService international(SmsProperties config, String phone) {
        SmsConfigStore.validate(config);
        var international = config.getInternational();
        var region = PhoneNumbers.region(phone);

        // validate returns early for a missing or disabled international section, so those cases
        // are caught here and end in the region-disabled error, as does a region not in the list.
        if (international != null && international.isEnable()
            && international.getAllowedRegions() != null
            && international.getAllowedRegions().contains(region)
            && international.getProvider() != null) {
            // provider services read their settings from a SmsProperties holder
            var route = new SmsProperties();
            // Only Tencent and UCloud settings are copied into the holder; the Aliyun service
            // receives the full config instead.
            route.setTencent(international.getTencent());
            route.setUcloud(international.getUcloud());

            return switch (international.getProvider()) {
                case tencent -> new TencentSmsService(route);
                case ucloud -> new UcloudSmsService(route);
                case aliyun -> new AliyunInternationalSmsService(config);
                // Reached for any provider value without a case above.
                default -> throw new SmsInputException(
                    "Unsupported international SMS provider.",
                    "problemDetail.sms.setting.invalid", "international.provider");
            };
        }

        throw new SmsInputException("SMS is not enabled for this region.",
            "problemDetail.sms.region.disabled");
    }
}
