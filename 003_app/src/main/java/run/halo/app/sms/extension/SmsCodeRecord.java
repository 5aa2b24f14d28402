/*
 * Stores an SMS verification code as a stored extension record, keyed by a name derived from the
 * phone number. reservationName turns a number into that name, isReservation recognises such
 * names, and the labels and annotations tag the phone and the purpose of the current code.
 */
package run.halo.app.sms.extension;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.regex.Pattern;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import run.halo.app.extension.AbstractExtension;
import run.halo.app.extension.GVK;
import run.halo.app.sms.PhoneNumbers;

/**
 * 验证手机的验证码记录
 *
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@GVK(kind = SmsCodeRecord.KIND, group = SmsCodeRecord.GROUP, version = SmsCodeRecord.VERSION,
    singular = "smsCodeRecord", plural = "smsCodeRecords")
public class SmsCodeRecord extends AbstractExtension {

    public static final String GROUP = "";
    public static final String VERSION = "v1alpha1";
    public static final String KIND = "SmsCodeRecord";

    /**
     * Label holding the phone number.
     */
    public static final String PHONE_LABEL = "sms.halo.run/phone";

    /**
     * Annotation holding the {@code SmsCodePurpose} name ({@code LOGIN}, {@code SIGN_UP} or
     * {@code PHONE_UPDATE}) that issued the current code.
     */
    public static final String PURPOSE_ANNO = "sms.halo.run/code-purpose";

    public static final String CLAIM_ANNO = "sms.halo.run/claim";

    /**
     * Reservation names for mainland numbers: {@code sms-} followed by the 11-digit number.
     */
    private static final Pattern RESERVATION_NAME = Pattern.compile("sms-1[3-9]\\d{9}");

    /**
     * Normalises first so that different spellings of one number map to one record name. For
     * "+8613800138000", the "+86" prefix is cut, giving "sms-13800138000". Any other number loses
     * only its first character; a normalised "+447700900123" becomes "sms-intl-447700900123".
     */
    public static String reservationName(String phone) {
        var canonical = PhoneNumbers.normalize(phone);
        return canonical.startsWith("+86")
            ? "sms-" + canonical.substring(3)
            : "sms-intl-" + canonical.substring(1);
    }

    /**
     * A null name returns false. Mainland names need exactly 11 digits starting 13 to 19, and
     * international names need 2 to 15 digits with no leading zero.
     */
    public static boolean isReservation(String name) {
        return name != null
            && (RESERVATION_NAME.matcher(name).matches()
            || name.matches("sms-intl-[1-9][0-9]{1,14}"));
    }

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private CodeRecordSpec spec;

    @Data
    public static class CodeRecordSpec {
        private String phone;
        private String code;
        private Instant createInstant;
        private Integer duration;
    }

}
