/*
 * Static helpers that turn path variables and query parameters of a functional-routing
 * ServerRequest into numbers. Bad input becomes a localized problem-detail exception. A path ID
 * that fails to parse becomes NotFoundException, so a non-numeric path reads as a missing
 * resource. Bad query values become BadRequestException, with the parameter name passed as the
 * message argument.
 */
package run.halo.app.ecommerce.router;

import java.math.BigDecimal;

import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerRequest;

import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.infra.exception.NotFoundException;

public final class EcommerceRequestIds {

    private static final String INVALID_ID = "problemDetail.ecommerce.invalidId";
    private static final String INVALID_NUMBER = "problemDetail.ecommerce.invalidNumber";
    private static final String REQUIRED_ID = "problemDetail.ecommerce.requiredId";
    private static final String NOT_FOUND = "problemDetail.ecommerce.notFound";

    private EcommerceRequestIds() {
    }

    /**
     * Text such as "abc", or a number above Long.MAX_VALUE, gives the not-found error instead of a
     * bad request.
     */
    public static long pathId(ServerRequest request, String name) {
        try {
            return Long.parseLong(request.pathVariable(name));
        } catch (NumberFormatException ex) {
            throw new NotFoundException(NOT_FOUND, null, "Resource not found");
        }
    }

    public static long requiredQueryId(ServerRequest request, String name) {
        // An absent, empty or whitespace-only value counts as missing and raises the required-ID
        // error before any parsing.
        String value = request.queryParam(name)
            .filter(StringUtils::hasText)
            .orElse(null);
        if (value == null) {
            throw new BadRequestException(REQUIRED_ID, new Object[] {name},
                "Missing required numeric query parameter: " + name);
        }
        return parse(value, name);
    }

    /**
     * Returns null when the parameter is absent or blank, but a present, malformed value still
     * throws.
     */
    public static Long optionalQueryId(ServerRequest request, String name) {
        return request.queryParam(name)
            .filter(StringUtils::hasText)
            .map(value -> parse(value, name))
            .orElse(null);
    }

    public static BigDecimal optionalQueryDecimal(ServerRequest request, String name) {
        return request.queryParam(name)
            .filter(StringUtils::hasText)
            .map(value -> parseDecimal(value, name))
            .orElse(null);
    }

    private static long parse(String value, String name) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new BadRequestException(INVALID_ID, new Object[] {name},
                "Invalid numeric value for request parameter: " + name, ex);
        }
    }

    /**
     * Accepts forms such as "1.5" or "1e3". Anything else is reported under the invalid-number
     * key, not the invalid-ID key.
     */
    private static BigDecimal parseDecimal(String value, String name) {
        try {
            return new BigDecimal(value);
        } catch (NumberFormatException ex) {
            throw new BadRequestException(INVALID_NUMBER, new Object[] {name},
                "Invalid numeric value for request parameter: " + name, ex);
        }
    }
}
