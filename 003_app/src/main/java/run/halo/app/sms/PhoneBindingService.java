/*
 * Checks a phone number before it is bound to a user account and returns the form to store. Input
 * is normalized, its region is checked against the default-sms-notifier sender config, and the
 * number is rejected if another user already holds it under any stored spelling. The config is
 * read through NotifierConfigStore, which SmsConfigStore implements as the primary bean.
 */
package run.halo.app.sms;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.exception.SmsInputException;
import run.halo.app.sms.properties.SmsProperties;

@Component
@RequiredArgsConstructor
public class PhoneBindingService {
    private final ReactiveExtensionClient client;
    private final NotifierConfigStore configStore;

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
