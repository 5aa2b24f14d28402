/*
 * NotifierConfigStore that forwards every call to DefaultNotifierConfigStore, except that saving
 * the default-sms-notifier sender config first converts it to SmsProperties and validates it. As
 * the @Primary bean it is injected wherever NotifierConfigStore is requested without a qualifier.
 * The static validate is also called by SmsRouting, so the same rules guard both saving a config
 * and routing a message.
 */
package run.halo.app.sms;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;
import run.halo.app.notification.DefaultNotifierConfigStore;
import run.halo.app.notification.NotifierConfigStore;
import run.halo.app.sms.exception.SmsInputException;
import run.halo.app.sms.properties.SmsProperties;

@Component
@Primary
@RequiredArgsConstructor
public class SmsConfigStore implements NotifierConfigStore {
    private final DefaultNotifierConfigStore delegate;

    @Override
    public Mono<ObjectNode> fetchReceiverConfig(String senderName) {
        return delegate.fetchReceiverConfig(senderName);
    }

    @Override
    public Mono<ObjectNode> fetchSenderConfig(String senderName) {
        return delegate.fetchSenderConfig(senderName);
    }

    @Override
    public Mono<Void> saveReceiverConfig(String senderName, ObjectNode config) {
        return delegate.saveReceiverConfig(senderName, config);
    }

    @Override
    public Mono<Void> saveSenderConfig(String senderName, ObjectNode config) {
        // defer runs validation on subscription and turns its exception into an error signal, so a
        // rejected config never reaches the delegate.
        return Mono.defer(() -> {
            if ("default-sms-notifier".equals(senderName)) {
                validate(JsonUtils.DEFAULT_JSON_MAPPER.convertValue(config, SmsProperties.class));
            }
            return delegate.saveSenderConfig(senderName, config);
        });
    }

    /**
     * Only the international section is checked, and only when present and enabled; otherwise any
     * config passes. The first failing rule throws with a field path such as
     * "international.allowedRegions".
     */
    public static void validate(SmsProperties config) {
        var international = config.getInternational();
        if (international == null || !international.isEnable()) {
            return;
        }

        // Timeout must be positive and code length between 4 and 8 inclusive.
        require(config.getTimeout() != null && config.getTimeout() > 0, "timeout");
        require(config.getCodeLength() != null && config.getCodeLength() >= 4
            && config.getCodeLength() <= 8, "codeLength");
        // Regions must be non-empty, exclude CN, and all be codes libphonenumber supports; those
        // codes are upper case, so "us" fails while "US" passes.
        require(international.getAllowedRegions() != null
            && !international.getAllowedRegions().isEmpty()
            && !international.getAllowedRegions().contains("CN")
            && PhoneNumberUtil.getInstance().getSupportedRegions()
                .containsAll(international.getAllowedRegions()), "international.allowedRegions");

        require(international.getProvider() != null, "international.provider");
        // Each provider needs its own settings block with non-blank credentials; Aliyun needs a
        // message containing the "{code}" placeholder instead of a template id.
        switch (international.getProvider()) {
            case tencent -> {
                var tencent = international.getTencent();
                require(tencent != null, "international.tencent");
                text(tencent.getSecretId(), "international.tencent.secretId");
                text(tencent.getSecretKey(), "international.tencent.secretKey");
                text(tencent.getRegion(), "international.tencent.region");
                text(tencent.getAppId(), "international.tencent.appId");
                text(tencent.getTemplateId(), "international.tencent.templateId");
            }
            case ucloud -> {
                var ucloud = international.getUcloud();
                require(ucloud != null, "international.ucloud");
                text(ucloud.getPublicKey(), "international.ucloud.publicKey");
                text(ucloud.getPrivateKey(), "international.ucloud.privateKey");
                text(ucloud.getProjectId(), "international.ucloud.projectId");
                text(ucloud.getTemplateId(), "international.ucloud.templateId");
            }
            case aliyun -> {
                var aliyun = international.getAliyun();
                require(aliyun != null, "international.aliyun");
                text(aliyun.getAccessKeyId(), "international.aliyun.accessKeyId");
                text(aliyun.getAccessKeySecret(), "international.aliyun.accessKeySecret");
                require(aliyun.getMessage() != null
                    && aliyun.getMessage().contains("{code}"), "international.aliyun.message");
            }
            // Any provider value not listed above is rejected.
            default -> require(false, "international.provider");
        }
    }

    private static void text(String value, String field) {
        require(value != null && !value.isBlank(), field);
    }

    /**
     * The field path goes into both the message text and the arguments passed with the
     * problem-detail key.
     */
    private static void require(boolean valid, String field) {
        if (!valid) {
            throw new SmsInputException("Invalid SMS setting: " + field,
                "problemDetail.sms.setting.invalid", field);
        }
    }
}
