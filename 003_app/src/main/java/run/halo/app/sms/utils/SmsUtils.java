/*
 * Helpers of the SMS code: random numeric codes and the request's locale.
 */
package run.halo.app.sms.utils;

import java.util.Locale;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.infra.exception.Exceptions;

public final class SmsUtils {

    private SmsUtils() {
    }

    /**
     * A code of the given number of digits from a secure random source.
     */
    public static String generateTokenCode(Integer length) {
        return RandomStringUtils.secure().nextNumeric(length);
    }

    public static Locale getLocale(ServerWebExchange exchange) {
        return Exceptions.getLocale(exchange);
    }
}
