/*
 * Checks a phone number before it is bound to a user account and returns the form to store. Input
 * is normalized, its region is checked against the default-sms-notifier sender config, and the
 * number is rejected if another user already holds it under any stored spelling. The config is
 * read through NotifierConfigStore, which SmsConfigStore implements as the primary bean.
 * modifyPhone confirms a phone-change code and stores the number so checked on the user.
 */
package run.halo.app.sms;

import static run.halo.app.sms.service.SmsService.SmsCodePurpose.PHONE_UPDATE;

import java.time.Duration;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.exception.SmsInputException;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.SmsService;

@Component
@RequiredArgsConstructor
public class PhoneBindingService {
    private final ReactiveExtensionClient client;
    private final NotifierConfigStore configStore;
    private final SmsService smsService;

    /**
     * fromCallable turns a normalization exception into an error signal. Each delayUntil must
     * finish before the value moves on, so a region failure skips the user lookup. The lookup
     * matches every alias (13812345678, +8613812345678, 008613812345678) and skips the caller's
     * own user, so binding a number the caller already has succeeds.
     */
    public Mono<String> validate(String value, String username) {
        return Mono.fromCallable(() -> PhoneNumbers.normalize(value))
            .delayUntil(this::validateRegion)
            // reject numbers already bound to another user
            .delayUntil(phone -> client.listAll(User.class,
                    ListOptions.builder().andQuery(PhoneNumbers.query(phone))
                        .andQuery(ExtensionUtil.notDeleting()).build(),
                    ExtensionUtil.defaultSort())
                .filter(user -> !Objects.equals(username, user.getMetadata().getName()))
                .hasElements()
                .flatMap(exists -> exists ? Mono.error(new SmsError(
                    "The phone number already exists!",
                    null,
                    "problemDetail.sms.phone.has.exists",
                    null)) : Mono.empty()))
            .map(PhoneNumbers::stored);
    }

    /**
     * Confirms a phone-change code for the user and stores the number on the user, then consumes
     * the code; phone is the normalized number the code was sent to.
     */
    public Mono<User> modifyPhone(String username, String phone, String code) {
        // checkSmsCode must complete before the user is fetched. Mono.defer keeps the fetch lazy,
        // so each resubscription loads a fresh user with its current version. The retry sits
        // after this whole chain, so a version conflict re-runs the check, fetch, comparison and
        // validation. This happens up to five more times with exponential backoff starting at
        // 300 ms; other errors are not retried.
        return smsService.checkSmsCode(phone, code, PHONE_UPDATE)
            .then(Mono.defer(() -> client.fetch(User.class, username)))
            .flatMap(u -> {
                var spec = u.getSpec();
                // A null stored phone is never a repeat. Otherwise the stored value counts as
                // unchanged if it matches any entry PhoneNumbers.aliases returns for the new
                // number, not only the exact string.
                var repeat = spec.getPhone() != null && PhoneNumbers.aliases(phone)
                    .contains(spec.getPhone());
                if (repeat) {
                    return Mono.error(
                        new SmsError("The phone number is not changed!", null,
                            "problemDetail.sms.user.phone.not.changed", null));
                }
                // Runs again on every retry attempt. Its emitted value is what gets written into
                // the spec before the update.
                return validate(phone, username)
                    .flatMap(p -> {
                        spec.setPhone(p);
                        // Only after this update succeeds does the chain reach verifySmsCode. If
                        // the retries are used up, verifySmsCode is never called.
                        return client.update(u);
                    });
            })
            // Retry when the user was updated concurrently
            .retryWhen(Retry.backoff(5, Duration.ofMillis(300))
                .filter(t -> t instanceof OptimisticLockingFailureException))
            .flatMap(user -> smsService.verifySmsCode(phone, code, PHONE_UPDATE).thenReturn(user));
    }

    /**
     * Mainland China numbers pass without reading any config. Other numbers need a stored, enabled
     * SMS config whose international routing accepts the number's region. SmsRouting.international
     * is called only for the exceptions it throws; the service it returns is discarded.
     */
    public Mono<Void> validateRegion(String phone) {
        return Mono.defer(() -> {
            var region = PhoneNumbers.region(phone);
            if ("CN".equals(region)) {
                return Mono.empty();
            }

            return configStore.fetchSenderConfig("default-sms-notifier")
                .map(json -> JsonUtils.DEFAULT_JSON_MAPPER.convertValue(json, SmsProperties.class))
                .switchIfEmpty(Mono.error(new SmsInputException(
                    "SMS is not configured.", "problemDetail.sms.provider.not.set")))
                .doOnNext(config -> {
                    // An exception thrown inside doOnNext becomes an error signal for the returned
                    // Mono.
                    if (!config.isEnable()) {
                        throw new SmsInputException("SMS is disabled.", "problemDetail.sms.disabled");
                    }
                    SmsRouting.international(config, phone);
                })
                .then();
        });
    }
}
