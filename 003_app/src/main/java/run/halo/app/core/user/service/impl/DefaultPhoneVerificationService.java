/*
 * Sends an SMS verification code to a phone number and stores a record of it under the SHA-512
 * hash of a random 64-character token, returning the raw token to the caller. getCodeToken and
 * removeCodeToken later hash whatever token the caller presents to look up or delete that record,
 * and expiry is checked against the injectable clock. Before sending, the phone is matched against
 * non-deleting users so the record names the single owning account, or "anonymousUser" when no
 * user has that phone.
 */
package run.halo.app.core.user.service.impl;

import java.time.Clock;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.security.core.token.Sha512DigestUtils;
import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.PhoneCodeRepository;
import run.halo.app.core.user.service.PhoneCodeToken;
import run.halo.app.core.user.service.PhoneVerificationService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.service.SmsService;

@Slf4j
@Service
public class DefaultPhoneVerificationService implements PhoneVerificationService {
    private final ReactiveExtensionClient client;
    private final SmsService smsService;
    private final PhoneCodeRepository phoneCodeRepository;
    /**
     * Defaults to the system clock; the package-private setClock replaces it so expiry checks in
     * getCodeToken can run against a fixed time.
     */
    private Clock clock = Clock.systemDefaultZone();

    public DefaultPhoneVerificationService(ReactiveExtensionClient client,
                                           SmsService smsService,
                                           PhoneCodeRepository phoneCodeRepository) {
        this.client = client;
        this.smsService = smsService;
        this.phoneCodeRepository = phoneCodeRepository;
    }

    void setClock(Clock clock) {
        this.clock = clock;
    }

    @Override
    public Mono<String> sendVerificationCode(String phone) {
        var listOptions = ListOptions.builder()
            .andQuery(PhoneNumbers.query(phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();

        // Fetching at most two users is enough to detect ambiguity without listing every match: a
        // size above one means the phone is shared.
        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .take(2)
            .collectList()
            .flatMap(users -> {
                if (users.size() > 1) {
                    log.warn("Multiple accounts share a phone identity, resolve the conflict"
                            + " manually: {}",
                        users.stream().map(user -> user.getMetadata().getName()).toList());
                    return Mono.error(new ServerWebInputException("Ambiguous phone identity"));
                }
                // An empty result flows into defaultIfEmpty below, so an unknown phone still gets
                // a code, recorded under "anonymousUser".
                return users.isEmpty() ? Mono.empty() : Mono.just(users.getFirst());
            })
            .map(u -> u.getMetadata().getName())
            .defaultIfEmpty(AnonymousUserConst.PRINCIPAL)
            .flatMap(username -> smsService.sendPhoneCode(phone)
                .flatMap(sentResult -> {
                    // Only the hash is persisted and the raw token is only returned, so every
                    // later lookup must hash the presented token the same way.
                    var token = generateToken();
                    var tokenHash = hashToken(token);
                    var entry = new PhoneCodeToken();
                    entry.setTokenHash(tokenHash);
                    entry.setCode(sentResult.getCode());
                    // The record keeps the normalized phone, while the SMS service and the user
                    // query received the phone as given.
                    entry.setPhone(PhoneNumbers.normalize(phone));
                    entry.setUsername(username);
                    entry.setExpiresAt(sentResult.getExpiresAt());
                    // The token is emitted only after the save completes; a save failure
                    // propagates as an error instead of a token.
                    return phoneCodeRepository.save(entry).thenReturn(token);
                })
            );
    }

    @Override
    public Mono<PhoneCodeToken> getCodeToken(String token) {
        // Missing and expired records both yield an empty Mono; isBefore treats a record expiring
        // at exactly the current instant as expired, and expired records are not removed here.
        return phoneCodeRepository.findByTokenHash(hashToken(token))
            .filter(codeToken -> clock.instant().isBefore(codeToken.getExpiresAt()));
    }

    @Override
    public Mono<Void> removeCodeToken(String token) {
        // Deletes by hash without checking expiry, so expired records can be removed too.
        return phoneCodeRepository.removeByTokenHash(hashToken(token));
    }

    private static String hashToken(String token) {
        return Sha512DigestUtils.shaHex(token);
    }

    private static String generateToken() {
        return RandomStringUtils.secure().nextAlphanumeric(64);
    }

}
