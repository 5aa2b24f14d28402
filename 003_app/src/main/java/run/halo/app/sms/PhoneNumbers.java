/*
 * Static helpers built on libphonenumber that turn typed phone numbers into E.164, with a shortcut
 * for mainland China mobile numbers. Storage, alias lookup, region and masking all start from that
 * normalized value, so they accept any input spelling normalize accepts. Every rejection is an
 * SmsInputException from invalid(), which isPhone and mask catch as ServerWebInputException.
 */
package run.halo.app.sms;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.util.List;
import java.util.Locale;

import org.springframework.web.server.ServerWebInputException;

import run.halo.app.extension.index.query.Condition;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.sms.exception.SmsInputException;

public final class PhoneNumbers {
    private static final PhoneNumberUtil UTIL = PhoneNumberUtil.getInstance();

    private PhoneNumbers() {
    }

    public static String normalize(String value) {
        return normalize(value, "CN");
    }

    /**
     * Only digits, '+', parentheses, spaces, dots and hyphens, up to 64 characters, are accepted
     * before separators are removed. With region CN, "138 1234-5678" compacts to "13812345678",
     * matches the shortcut and returns "+8613812345678".
     */
    public static String normalize(String value, String region) {
        if (value == null || value.length() > 64 || !value.matches("[+0-9() .-]+")) {
            throw invalid();
        }
        var compact = value.strip().replaceAll("[() .-]", "");
        // international "00" prefix is treated like "+"
        if (compact.startsWith("00")) {
            compact = "+" + compact.substring(2);
        }

        // A null or blank region falls back to CN; others are upper-cased because libphonenumber
        // region codes are upper case.
        var fallback = region == null || region.isBlank() ? "CN" : region.toUpperCase(Locale.ROOT);
        if ("CN".equals(fallback) && compact.matches("1[3-9][0-9]{9}")) {
            return "+86" + compact;
        }
        // +86 mobile shapes are accepted by pattern alone and never reach libphonenumber.
        if (compact.matches("\\+861[3-9][0-9]{9}")) {
            return compact;
        }

        try {
            Phonenumber.PhoneNumber parsed = UTIL.parse(compact, fallback);
            var type = UTIL.getNumberType(parsed);
            // Extensions, numbers the library rejects, and any type other than MOBILE or
            // FIXED_LINE_OR_MOBILE (fixed lines, toll-free) are refused.
            if (parsed.hasExtension() || !UTIL.isValidNumber(parsed) || (type != PhoneNumberUtil.PhoneNumberType.MOBILE
                    && type != PhoneNumberUtil.PhoneNumberType.FIXED_LINE_OR_MOBILE)) {
                throw invalid();
            }
            return UTIL.format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (NumberParseException e) {
            throw invalid();
        }
    }

    /**
     * Mainland China numbers are stored without the country code, others in E.164.
     */
    public static String stored(String value) {
        var phone = normalize(value);
        // Because the value is normalized again here, any accepted spelling maps to one stored
        // form, e.g. "+86 138 1234 5678" becomes "13812345678".
        return phone.startsWith("+86") ? phone.substring(3) : phone;
    }

    public static boolean isPhone(String value) {
        try {
            normalize(value);
            return true;
        } catch (ServerWebInputException e) {
            return false;
        }
    }

    /**
     * Lists every spelling a CN number may be saved under so a query matches any of them; other
     * numbers have only their E.164 form.
     */
    public static List<String> aliases(String value) {
        var phone = normalize(value);
        if (phone.startsWith("+86")) {
            return List.of(phone, phone.substring(3), "00" + phone.substring(1));
        }
        return List.of(phone);
    }

    public static Condition query(String value) {
        return Queries.in("spec.phone", aliases(value));
    }

    public static String region(String value) {
        var phone = normalize(value);
        if (phone.startsWith("+86")) {
            return "CN";
        }
        try {
            // The value is already E.164 with a leading '+', so the unknown region "ZZ" is enough
            // for parsing.
            return UTIL.getRegionCodeForNumber(UTIL.parse(phone, "ZZ"));
        } catch (NumberParseException e) {
            throw invalid();
        }
    }

    /**
     * CN numbers keep the first three and last four digits (13812345678 becomes 138****5678);
     * others show the country code and last four (+44 **** 3456). Null or blank is returned
     * unchanged and anything unparseable becomes "****".
     */
    public static String mask(String value) {
        if (value == null || value.isBlank()) {
            return value;
        }
        try {
            var phone = normalize(value);
            if (phone.startsWith("+86")) {
                var number = phone.substring(3);
                return number.substring(0, 3) + "****" + number.substring(7);
            }
            var parsed = UTIL.parse(phone, "ZZ");
            return "+" + parsed.getCountryCode() + " **** "
                    + phone.substring(phone.length() - 4);
        } catch (NumberParseException | ServerWebInputException e) {
            return "****";
        }
    }

    private static ServerWebInputException invalid() {
        return new SmsInputException("Invalid mobile phone number.",
            "problemDetail.sms.phone.formatter.error");
    }
}
