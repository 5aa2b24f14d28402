/*
 * Turns exceptions into problem-detail error responses localized for the request.
 */
package run.halo.app.infra.exception;

import java.net.URI;
import java.util.Locale;

import org.jspecify.annotations.Nullable;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatusCode;
import org.springframework.util.ObjectUtils;
import org.springframework.web.ErrorResponse;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebExchange;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * An {@link ErrorResponse} keeps its own status and message codes; any other throwable gets
     * the given status, its message as detail and the codes derived from its class. The detail
     * and title are then resolved through the message source in the request's locale.
     */
    public static ErrorResponse createErrorResponse(Throwable t, HttpStatusCode defaultStatus,
        ServerWebExchange exchange, MessageSource messageSource) {
        var errorResponse = t instanceof ErrorResponse response ? response
            : ErrorResponse.builder(t, defaultStatus, t.getMessage()).build();
        var locale = getLocale(exchange);
        var body = errorResponse.updateAndGetBody(messageSource, locale);
        // Spring lets the reason of a ResponseStatusException replace the bundle's message for
        // its detail code; here the bundle's message wins, with the reason as {0} when the
        // exception gives no arguments of its own.
        var arguments = errorResponse.getDetailMessageArguments(messageSource, locale);
        if (ObjectUtils.isEmpty(arguments) && t instanceof ResponseStatusException e
            && e.getReason() != null) {
            arguments = new Object[] {e.getReason()};
        }
        var detail = messageSource.getMessage(errorResponse.getDetailMessageCode(), arguments,
            null, locale);
        if (detail != null) {
            body.setDetail(detail);
        }
        if (body.getInstance() == null) {
            body.setInstance(URI.create(exchange.getRequest().getPath().value()));
        }
        return errorResponse;
    }

    /**
     * The locale of the request (Accept-Language), else the default locale.
     */
    public static Locale getLocale(ServerWebExchange exchange) {
        @Nullable Locale locale = exchange.getLocaleContext().getLocale();
        return locale != null ? locale : Locale.getDefault();
    }
}
