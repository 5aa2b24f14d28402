/*
 * The local provider: sends nothing over the network and writes the code to the log, where it
 * can be read during development.
 */
package run.halo.app.sms.service.local;

import lombok.extern.slf4j.Slf4j;

import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;

@Slf4j
public class LocalSmsService extends AbstractSmsService {

    public LocalSmsService(SmsProperties properties) {
        super(properties);
    }

    @Override
    public void sendSms(String phone, String code) {
        log.info("Local SMS to {}: verification code {}", PhoneNumbers.mask(phone), code);
    }
}
