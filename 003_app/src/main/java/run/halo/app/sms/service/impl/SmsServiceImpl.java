/*
 * Sends SMS verification codes through a provider picked per phone number, and later checks them,
 * keeping at most one pending code per phone in an SmsCodeRecord stored through the reactive
 * client. A send first reserves that record by creating it, or by taking over an existing one only
 * once its code has expired or been released, and it writes a random claim annotation. The
 * blocking provider call then runs on a bounded-elastic thread, and the code and purpose are
 * stored only if the same claim still owns the record. Any failure or cancellation releases the
 * claim. Verification matches the code, its purpose and its expiry against the shared clock, and
 * consuming a code clears it.
 */
package run.halo.app.sms.service.impl;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Clock;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.MetadataUtil;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.SmsRouting;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.extension.SmsCodeRecord;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.service.AbstractSmsService;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.service.aliyun.AliyunPnvsSmsService;
import run.halo.app.sms.service.aliyun.AliyunSmsService;
import run.halo.app.sms.service.local.LocalSmsService;
import run.halo.app.sms.service.tencent.TencentSmsService;
import run.halo.app.sms.service.ucloud.UcloudSmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class SmsServiceImpl implements SmsService {
    /**
     * Reads and writes User and SmsCodeRecord extensions; update conflicts from optimistic locking
     * are turned into SMS errors further down.
     */
    private final ReactiveExtensionClient client;
    /**
     * Supplies the sender config, read under NOTIFIER_KEY, that is converted into SmsProperties.
     */
    private final NotifierConfigStore notifierConfigStore;
    /**
     * Used for every creation instant, expiry check and SentResult expiry; it is not final so
     * setClock can replace it, and every later call then uses the new clock.
     */
    private Clock clock = Clock.systemDefaultZone();

    /**
     * Visible only within the package; swapping the clock changes the expiry of records checked
     * afterwards, including ones created under the old clock.
     */
    void setClock(Clock clock) {
        this.clock = clock;
    }

    /**
     * The setting halo.sms.endpoint-override sends every vendor call to that address instead of
     * the vendor's own.
     */
    @Value("${halo.sms.endpoint-override:}")
    void setEndpointOverride(String endpointOverride) {
        AbstractSmsService.setEndpointOverride(endpointOverride);
    }

    /**
     * Key of the sender config that fetchSmsProperties converts into SmsProperties.
     */
    private static final String NOTIFIER_KEY = "default-sms-notifier";
    /**
     * Holds the SmsCodePurpose name of a stored code; matchSmsCode rejects a code whose purpose
     * differs, so a SIGN_UP code cannot pass as a LOGIN code.
     */
    private static final String PURPOSE_ANNOTATION = "sms.halo.run/code-purpose";
    /**
     * Holds the random UUID of the send that currently owns a reservation; it is set while
     * reserving and removed when the code is stored or the claim released.
     */
    private static final String CLAIM_ANNOTATION = "sms.halo.run/claim";

    /**
     * Sends a test code to the logged-in user's own phone with the given properties rather than
     * the stored ones; the code is sent but not kept, and success completes empty. With no
     * security context, getContext is empty and the chain completes without sending.
     */
    @Override
    public Mono<Void> verifySmsProvider(SmsProperties sms) {
        return Mono.just(sms)
            .flatMap(smsProperties ->
                ReactiveSecurityContextHolder.getContext()
                    .flatMap(securityContext -> {
                        var authentication = securityContext.getAuthentication();
                        if (authentication == null
                            || authentication instanceof AnonymousAuthenticationToken) {
                            return Mono.error(new SmsError("User not login!", null,
                                "problemDetail.sms.user.not.login", null));
                        }
                        var name = authentication.getName();
                        return client.fetch(User.class, name)
                            .flatMap(user -> {
                                // The blank check comes before the format check so a missing phone
                                // gets its own message key.
                                if (!StringUtils.hasText(user.getSpec().getPhone())) {
                                    return Mono.error(new SmsError("User phone number is null!",
                                        null, "problemDetail.sms.user.phone.not.set", null));
                                }
                                if (!PhoneNumbers.isPhone(user.getSpec().getPhone())) {
                                    return Mono.error(new SmsError("Phone number format error!",
                                        null, "problemDetail.sms.phone.formatter.error", null));
                                }
                                // The provider depends on the phone's region; null comes back only
                                // for a CN number whose configured provider hits the switch
                                // default.
                                var smsProviderService = getSmsProviderService(smsProperties,
                                    user.getSpec().getPhone());
                                if (smsProviderService == null) {
                                    return Mono.error(new SmsError("Sms provider not exist!",
                                        null, "problemDetail.sms.provider.not.exist", null));
                                }
                                // sendSms blocks, so it runs on boundedElastic and the result
                                // moves back to parallel; any exception becomes an SmsError whose
                                // message is passed as the problem-detail argument.
                                return Mono.fromCallable(() -> {
                                        var providerCode =
                                            SmsUtils.generateTokenCode(smsProperties.getCodeLength());
                                        smsProviderService.sendSms(user.getSpec().getPhone(),
                                            providerCode);
                                        return providerCode;
                                    })
                                    .subscribeOn(Schedulers.boundedElastic())
                                    .publishOn(Schedulers.parallel())
                                    .onErrorMap(Exception.class, e->
                                        {
                                            log.error("Send Message Error:", e);
                                            return new SmsError("Send Message Error", e,
                                                "problemDetail.sms.verify.failed",
                                                new Object[] {e.getMessage()});
                                        }
                                    )
                                    .then();
                            });
                    })
            );
    }

    /**
     * Mono.defer makes normalize run at subscription time, and an exception it throws reaches the
     * subscriber as an error signal rather than being thrown to the caller.
     */
    @Override
    public Mono<Void> sendSmsMessage(SmsSendRequest smsSendRequest) {
        return Mono.defer(() -> {
            var phone = PhoneNumbers.normalize(smsSendRequest.getPhoneNum(),
                smsSendRequest.getPhoneRegion());
            // then() starts the properties fetch only after the existence check completes without
            // error; switchIfEmpty covers both a missing config and a disabled one, because
            // fetchSmsProperties filters on isEnable.
            return verifySendRequest(phone, smsSendRequest.getSendType())
                .then(fetchSmsProperties()
                    .switchIfEmpty(Mono.error(
                        new SmsError("Send Message Error", null,
                            "problemDetail.sms.provider.not.set", null)))
                    .flatMap(smsProperties -> {
                        // Every send type other than sign, login included, stores its code with
                        // purpose LOGIN.
                        var purpose = smsSendRequest.getSendType() == SmsSendRequest.SendType.sign
                            ? SmsCodePurpose.SIGN_UP
                            : SmsCodePurpose.LOGIN;
                        return sendMessageOnly(phone, smsProperties, purpose).then();
                    }));
        });
    }

    /**
     * Returns the code and its expiry to the caller instead of storing a record; with timeout 300
     * and the clock at 12:00:00, expiresAt is 12:05:00. The phone is validated as given, not
     * normalized.
     */
    @Override
    public Mono<SentResult> sendPhoneCode(String phone) {
        if (!PhoneNumbers.isPhone(phone)) {
            return Mono.error(new SmsError("Phone number format error!", null,
                "problemDetail.sms.phone.formatter.error", null));
        }
        return fetchSmsProperties()
            .switchIfEmpty(Mono.error(
                new SmsError("Send Message Error", null, "problemDetail.sms.provider.not.set",
                    null)))
            .flatMap(smsProperties -> {
                var smsProviderService = getSmsProviderService(smsProperties, phone);
                if (smsProviderService == null) {
                    // Unlike sendMessageOnly's error mapping, a missing provider here surfaces as
                    // NotFoundException and not as an SmsError.
                    return Mono.error(new NotFoundException("No sms provider found."));
                }
                return Mono.fromCallable(() -> {
                        var providerCode = SmsUtils.generateTokenCode(smsProperties.getCodeLength());
                        smsProviderService.sendSms(phone, providerCode);
                        var result = new SentResult();
                        result.setCode(providerCode);
                        result.setExpiresAt(
                            clock.instant().plusSeconds(smsProperties.getTimeout()));
                        return result;
                    })
                    .subscribeOn(Schedulers.boundedElastic())
                    .publishOn(Schedulers.parallel())
                    .onErrorMap(Exception.class, e -> {
                        log.error("Send Message Error:", e);
                        return new SmsError("Send Message Error", e,
                            "problemDetail.sms.send.failed", null);
                    });
            });
    }

    /**
     * Sends a PHONE_UPDATE code for a logged-in user changing their number, after making sure no
     * other user that is not being deleted already uses the normalized phone.
     */
    @Override
    public Mono<Void> sendSmsMessageByUpdateUserInfo(SmsSendRequest smsSendRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(securityContext -> {
                var authentication = securityContext.getAuthentication();
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(new SmsError("User not login!", null,
                        "problemDetail.sms.user.not.login", null));
                }
                var phone = PhoneNumbers.normalize(smsSendRequest.getPhoneNum(),
                    smsSendRequest.getPhoneRegion());
                // The authentication name is compared with User metadata names, so a match on the
                // caller's own account is filtered out and re-sending to one's own number is
                // allowed.
                var name = securityContext.getAuthentication().getName();
                return fetchSmsProperties()
                    .switchIfEmpty(Mono.error(new SmsError("Send Message Error", null,
                        "problemDetail.sms.provider.not.set", null)))
                    .flatMap(smsProperties -> {
                        var listOptions = ListOptions.builder()
                            .andQuery(PhoneNumbers.query(phone))
                            .andQuery(ExtensionUtil.notDeleting())
                            .build();
                        return client.listAll(User.class, listOptions, ExtensionUtil.defaultSort())
                            .filter(u -> !u.getMetadata().getName().equals(name))
                            .hasElements()
                            .flatMap(hasElement -> {
                                if (hasElement) {
                                    return Mono.error(new SmsError("The phone number already exists!", null,
                                        "problemDetail.sms.phone.has.exists", null));
                                }
                                return sendMessageOnly(phone, smsProperties,
                                    SmsCodePurpose.PHONE_UPDATE).then();
                            });
                    });
            });
    }

    /**
     * Validates without consuming, so the same code still works for a later verifySmsCode until it
     * expires.
     */
    @Override
    public Mono<Void> checkSmsCode(String phone, String code, SmsCodePurpose purpose) {
        return matchSmsCode(phone, code, purpose).then();
    }

    /**
     * Consumes a matching code; a repeat call with the same code then finds a cleared code and
     * fails with codeError.
     */
    @Override
    public Mono<Void> verifySmsCode(String phone, String code, SmsCodePurpose purpose) {
        return matchSmsCode(phone, code, purpose).flatMap(this::consume);
    }

    /**
     * The checks run in order: phone format, blank code, record missing or deleted (codeNotFound),
     * code absent or different ignoring case (codeError), purpose mismatch (codeError), then
     * expiry (codeInvalid). A wrong code on an expired record therefore reports codeError. While a
     * take-over is in progress the code and purpose are cleared, so nothing can match.
     */
    private Mono<SmsCodeRecord> matchSmsCode(String phone, String code, SmsCodePurpose purpose) {
        if (!PhoneNumbers.isPhone(phone)) {
            return Mono.error(phoneFormatError());
        }
        if (!StringUtils.hasText(code)) {
            return Mono.error(codeError(null));
        }
        // The record name comes from the phone alone, so there is one record per phone whatever
        // the purpose; defer builds the error only when the fetch is empty.
        return client.fetch(SmsCodeRecord.class, SmsCodeRecord.reservationName(phone))
            .filter(record -> !ExtensionUtil.isDeleted(record))
            .switchIfEmpty(Mono.defer(() -> Mono.error(codeNotFound())))
            .flatMap(record -> {
                var spec = record.getSpec();
                if (spec == null || !StringUtils.hasText(spec.getCode())
                    || !spec.getCode().equalsIgnoreCase(code)) {
                    return Mono.error(codeError(null));
                }
                var annotations = record.getMetadata().getAnnotations();
                if (annotations == null
                    || !purpose.name().equals(annotations.get(PURPOSE_ANNOTATION))) {
                    return Mono.error(codeError(null));
                }
                if (isExpired(record)) {
                    return Mono.error(codeInvalid());
                }
                return Mono.just(record);
            });
    }

    /**
     * If the update conflicts because another request changed the record since it was fetched, the
     * conflict becomes a codeError that carries the lock failure as its cause.
     */
    private Mono<Void> consume(SmsCodeRecord record) {
        // Clear the code so it cannot be verified again; the record itself is kept.
        record.getSpec().setCode(null);
        var annotations = mutableAnnotations(record);
        annotations.remove(PURPOSE_ANNOTATION);
        annotations.remove(CLAIM_ANNOTATION);
        return client.update(record)
            .onErrorMap(OptimisticLockingFailureException.class, this::codeError)
            .then();
    }

    /**
     * A code is expired from the exact instant createInstant plus duration: created at 12:00:00
     * with duration 60, it is valid at 12:00:59 and expired at 12:01:00. A duration of 0 makes it
     * expired at once.
     */
    private boolean isExpired(SmsCodeRecord record) {
        var spec = record.getSpec();
        return !clock.instant()
            .isBefore(spec.getCreateInstant().plusSeconds(spec.getDuration()));
    }

    /**
     * A new send is blocked while the record is live and unexpired and holds either a stored code
     * or a pending claim. Deleted records, records without a spec, and expired or released ones
     * never block. For example, a code sent 30 seconds ago with a 60-second timeout blocks a new
     * send.
     */
    private boolean isSendBlocked(SmsCodeRecord record) {
        if (ExtensionUtil.isDeleted(record) || record.getSpec() == null || isExpired(record)) {
            return false;
        }
        if (StringUtils.hasText(record.getSpec().getCode())) {
            return true;
        }
        var annotations = record.getMetadata().getAnnotations();
        return annotations != null && StringUtils.hasText(annotations.get(CLAIM_ANNOTATION));
    }

    /**
     * The provider is resolved before anything is reserved, so a missing provider leaves no record
     * behind. Errors that are not already SmsError, such as the IllegalStateExceptions from the
     * claim checks, are logged and wrapped as a generic send failure.
     */
    private Mono<SmsCodeRecord> sendMessageOnly(String phone, SmsProperties smsProperties,
        SmsCodePurpose purpose) {
        var provider = getSmsProviderService(smsProperties, phone);
        if (provider == null) {
            return Mono.error(new NotFoundException("No sms provider found."));
        }
        var name = SmsCodeRecord.reservationName(phone);
        return client.fetch(SmsCodeRecord.class, name)
            .flatMap(record -> reserveExisting(record, phone, smsProperties))
            .switchIfEmpty(Mono.defer(() -> createReservation(phone, smsProperties)))
            .flatMap(record -> sendAndStore(provider, phone, smsProperties, purpose, record))
            .onErrorMap(
                error -> !(error instanceof SmsError),
                error -> {
                    log.error("Send Message Error:", error);
                    return new SmsError("Failed to send SMS", error,
                        "problemDetail.sms.send.failed", null);
                }
            );
    }

    /**
     * A record without a spec, or one being deleted, is treated like a pending code and reported
     * as codeNotExpired instead of being reused.
     */
    private Mono<SmsCodeRecord> reserveExisting(SmsCodeRecord record, String phone,
        SmsProperties smsProperties) {
        if (record.getSpec() == null || ExtensionUtil.isDeleted(record) || isSendBlocked(record)) {
            return Mono.error(codeNotExpired());
        }
        return claim(record, phone, smsProperties);
    }

    /**
     * A DuplicateNameException means another request created the record between the fetch and the
     * create; the record is re-fetched and judged by the same rules, so the loser normally meets
     * the winner's claim and gets codeNotExpired, as it also does if the re-fetch finds nothing.
     */
    private Mono<SmsCodeRecord> createReservation(String phone, SmsProperties smsProperties) {
        var record = newReservation(phone, smsProperties, UUID.randomUUID().toString());
        return client.create(record)
            .onErrorResume(DuplicateNameException.class, e ->
                client.fetch(SmsCodeRecord.class, record.getMetadata().getName())
                    .flatMap(existing -> reserveExisting(existing, phone, smsProperties))
                    .switchIfEmpty(Mono.error(codeNotExpired()))
            );
    }

    /**
     * Takes over an unblocked record; if the update conflicts, another request changed it first,
     * and this send reports codeNotExpired instead of retrying.
     */
    private Mono<SmsCodeRecord> claim(SmsCodeRecord record, String phone,
        SmsProperties smsProperties) {
        record.getSpec().setPhone(phone);
        applyClaim(record, smsProperties, UUID.randomUUID().toString());
        return client.update(record)
            .onErrorMap(OptimisticLockingFailureException.class, error -> codeNotExpired());
    }

    /**
     * Needs the claim written by newReservation or claim. usingWhen releases that claim when the
     * send or store fails or is cancelled, and does nothing on success, because storeCode has
     * already removed it.
     */
    private Mono<SmsCodeRecord> sendAndStore(AbstractSmsService provider, String phone,
        SmsProperties smsProperties, SmsCodePurpose purpose, SmsCodeRecord record) {
        var annotations = record.getMetadata().getAnnotations();
        if (annotations == null || !StringUtils.hasText(annotations.get(CLAIM_ANNOTATION))) {
            return Mono.error(new IllegalStateException("SMS reservation has no claim"));
        }
        var claim = annotations.get(CLAIM_ANNOTATION);
        // The code is generated once, before the send, so the value sent and the value stored are
        // the same.
        var code = SmsUtils.generateTokenCode(smsProperties.getCodeLength());
        return Mono.usingWhen(
            Mono.just(record),
            claimed ->
                Mono.fromCallable(() -> {
                        provider.sendSms(phone, code);
                        return code;
                    })
                    .subscribeOn(Schedulers.boundedElastic())
                    .flatMap(sentCode ->
                        storeCode(claimed.getMetadata().getName(), claim, sentCode,
                            purpose, smsProperties)),
            claimed -> Mono.empty(),
            (claimed, error) -> releaseClaim(claimed.getMetadata().getName(), claim),
            claimed -> releaseClaim(claimed.getMetadata().getName(), claim)
        );
    }

    /**
     * Re-fetches for the latest version and writes only if this send's claim is still on the
     * record; a request that took over meanwhile keeps its reservation. The resulting error
     * triggers releaseClaim, which then does nothing because the claim differs. createInstant is
     * reset here, so validity counts from after the send.
     */
    private Mono<SmsCodeRecord> storeCode(String name, String claim, String code,
        SmsCodePurpose purpose, SmsProperties smsProperties) {
        return client.fetch(SmsCodeRecord.class, name)
            .switchIfEmpty(Mono.error(new IllegalStateException("SMS reservation disappeared")))
            .flatMap(record -> {
                var annotations = record.getMetadata().getAnnotations();
                if (annotations == null || !claim.equals(annotations.get(CLAIM_ANNOTATION))) {
                    return Mono.error(new IllegalStateException("SMS reservation was replaced"));
                }
                record.getSpec().setCode(code);
                record.getSpec().setCreateInstant(clock.instant());
                record.getSpec().setDuration(smsProperties.getTimeout());
                var mutable = mutableAnnotations(record);
                mutable.remove(CLAIM_ANNOTATION);
                mutable.put(PURPOSE_ANNOTATION, purpose.name());
                return client.update(record);
            });
    }

    /**
     * Acts only while the record still carries this claim; setting the duration to 0 makes
     * isExpired true at once, so the next send is not blocked. Conflicts and any other errors are
     * swallowed and logged, so usingWhen reports the original failure.
     */
    private Mono<Void> releaseClaim(String name, String claim) {
        return client.fetch(SmsCodeRecord.class, name)
            .flatMap(record -> {
                var annotations = record.getMetadata().getAnnotations();
                if (ExtensionUtil.isDeleted(record) || annotations == null
                    || !claim.equals(annotations.get(CLAIM_ANNOTATION))) {
                    return Mono.empty();
                }
                // Remove the unsent code and expire the reservation.
                record.getSpec().setCode(null);
                record.getSpec().setDuration(0);
                var mutable = mutableAnnotations(record);
                mutable.remove(CLAIM_ANNOTATION);
                mutable.remove(PURPOSE_ANNOTATION);
                return client.update(record)
                    .onErrorResume(OptimisticLockingFailureException.class, error -> Mono.empty());
            })
            .onErrorResume(error -> {
                log.warn("Failed to release SMS code reservation", error);
                return Mono.empty();
            })
            .then();
    }

    /**
     * The name depends only on the phone, so a create is itself the reservation and a second
     * create becomes a duplicate. Because the claim starts with duration timeout, a reservation
     * that is never released blocks new sends only until that timeout passes.
     */
    private SmsCodeRecord newReservation(String phone, SmsProperties smsProperties, String claim) {
        var record = new SmsCodeRecord();
        var metadata = new Metadata();
        metadata.setName(SmsCodeRecord.reservationName(phone));
        // Label with the phone so records can be queried by it.
        metadata.setLabels(Map.of(SmsCodeRecord.PHONE_LABEL, phone));
        record.setMetadata(metadata);
        mutableAnnotations(record).put(CLAIM_ANNOTATION, claim);
        var spec = new SmsCodeRecord.CodeRecordSpec();
        spec.setPhone(phone);
        spec.setCreateInstant(clock.instant());
        spec.setDuration(smsProperties.getTimeout());
        record.setSpec(spec);
        return record;
    }

    /**
     * createInstant is reset so the new claim gets a full timeout window, and the purpose is
     * removed so matchSmsCode rejects the record during the take-over.
     */
    private void applyClaim(SmsCodeRecord record, SmsProperties smsProperties, String claim) {
        var spec = record.getSpec();
        // Clear the previous code before take-over so a failed send cannot verify stale code.
        spec.setCode(null);
        spec.setCreateInstant(clock.instant());
        spec.setDuration(smsProperties.getTimeout());
        var annotations = mutableAnnotations(record);
        annotations.remove(PURPOSE_ANNOTATION);
        annotations.put(CLAIM_ANNOTATION, claim);
    }

    /**
     * Copies the annotations into a new HashMap and installs it on the metadata, so removes and
     * puts through the returned map always land on the record that is saved next.
     */
    private static Map<String, String> mutableAnnotations(SmsCodeRecord record) {
        var annotations = new HashMap<>(MetadataUtil.nullSafeAnnotations(record));
        record.getMetadata().setAnnotations(annotations);
        return annotations;
    }

    /**
     * Reported for every case where another send still holds the phone: a live code, a pending
     * claim, a lost update race, or a record that cannot be reused.
     */
    private static SmsError codeNotExpired() {
        return new SmsError("Captcha not expired!", null,
            "problemDetail.sms.code.not.expired", null);
    }

    private static SmsError phoneFormatError() {
        return new SmsError("Phone number format error!", null,
            "problemDetail.sms.phone.formatter.error", null);
    }

    private static SmsError codeNotFound() {
        return new SmsError("Sms message not found", null,
            "problemDetail.run.halo.app.sms.security.exception.SmsCodeNotFoundException", null);
    }

    private static SmsError codeInvalid() {
        return new SmsError("Sms message invalid", null,
            "problemDetail.run.halo.app.sms.security.exception.SmsCodeInvalidException", null);
    }

    /**
     * consume passes the optimistic-lock failure as the cause; the match checks pass null.
     */
    private SmsError codeError(Throwable cause) {
        return new SmsError("Sms code error", cause,
            "problemDetail.run.halo.app.sms.security.exception.SmsCodeErrorException", null);
    }

    /**
     * Login sends need at least one user with this phone and fail with 401 otherwise; sign sends
     * need none. Users being deleted are excluded, and other send types always pass.
     */
    private Mono<Void> verifySendRequest(String phone, SmsSendRequest.SendType sendType) {
        var listOptions = ListOptions.builder()
            .andQuery(PhoneNumbers.query(phone))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        return client
            .listAll(User.class, listOptions, ExtensionUtil.defaultSort())
            .hasElements()
            .flatMap(hasUsers -> {
                if (sendType.equals(SmsSendRequest.SendType.login) && !hasUsers) {
                    return Mono.error(new SmsError("The phone number does not exists",
                        HttpStatus.UNAUTHORIZED, null,
                        "problemDetail.sms.phone.not.exists", null));
                }
                if (sendType.equals(SmsSendRequest.SendType.sign) && hasUsers) {
                    return Mono.error(new SmsError("The phone number already exists",
                        null, "problemDetail.sms.phone.has.exists", null));
                }
                return Mono.empty();
            });
    }

    /**
     * Numbers outside region CN always go through SmsRouting.international, whatever provider is
     * configured; CN numbers get a new instance of the configured provider on each call, or null
     * for a provider not listed.
     */
    private AbstractSmsService getSmsProviderService(SmsProperties smsProperties,
        String phone) {
        if (!"CN".equals(PhoneNumbers.region(phone))) {
            return SmsRouting.international(smsProperties, phone);
        }
        return switch (smsProperties.getProvider()) {
            case aliyun -> new AliyunSmsService(smsProperties);
            case aliyunPnvs -> new AliyunPnvsSmsService(smsProperties);
            case tencent -> new TencentSmsService(smsProperties);
            case local -> new LocalSmsService(smsProperties);
            case ucloud -> new UcloudSmsService(smsProperties);
            default -> null;
        };
    }

    /**
     * Binds the config JSON through the shared default mapper.
     */
    private <T> T convertValue(JsonNode jsonNode, Class<T> clazz) {
        return JsonUtils.DEFAULT_JSON_MAPPER.convertValue(jsonNode, clazz);
    }

    /**
     * Empty when no config is stored or when it is disabled; each caller turns that empty result
     * into the provider.not.set error.
     */
    private Mono<SmsProperties> fetchSmsProperties() {
        return notifierConfigStore.fetchSenderConfig(NOTIFIER_KEY)
            .map(configNode -> convertValue(configNode, SmsProperties.class))
            .filter(SmsProperties::isEnable);
    }
}
