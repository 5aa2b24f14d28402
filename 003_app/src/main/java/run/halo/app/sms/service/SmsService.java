/*
 * Sends SMS verification codes and checks them.
 */
package run.halo.app.sms.service;

import java.time.Instant;

import lombok.Data;

import reactor.core.publisher.Mono;

import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.properties.SmsProperties;

public interface SmsService {

    /**
     * Sends a test code to the signed-in user's own phone with the given, unsaved settings.
     */
    Mono<Void> verifySmsProvider(SmsProperties smsProperties);

    /**
     * Sends a login code to a known phone or a sign-up code to an unknown one.
     */
    Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest);

    /**
     * Sends a code without keeping it and hands it back with its expiry.
     */
    Mono<SentResult> sendPhoneCode(String phone);

    /**
     * Sends a phone-change code for the signed-in user.
     */
    Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest);

    /**
     * Checks a code without consuming it.
     */
    Mono<Void> checkSmsCode(String phone, String code, SmsCodePurpose purpose);

    /**
     * Checks a code and consumes it.
     */
    Mono<Void> verifySmsCode(String phone, String code, SmsCodePurpose purpose);

    enum SmsCodePurpose {
        LOGIN,
        SIGN_UP,
        PHONE_UPDATE
    }

    @Data
    class SentResult {
        private String code;
        private Instant expiresAt;
    }
}
