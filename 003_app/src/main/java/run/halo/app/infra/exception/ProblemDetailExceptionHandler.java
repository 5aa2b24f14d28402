/*
 * Renders every ErrorResponse (ResponseStatusException and the platform exceptions) as an
 * `application/problem+json` body whose title and detail come from the message bundle in the
 * request's locale. Ordered before Boot's error handler, which still renders anything else.
 */
package run.halo.app.infra.exception;

import lombok.extern.slf4j.Slf4j;

import org.springframework.context.MessageSource;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.ErrorResponse;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebExceptionHandler;

import reactor.core.publisher.Mono;

@Slf4j
@Component
@Order(-2)
public class ProblemDetailExceptionHandler implements WebExceptionHandler {

    private final MessageSource messageSource;

    /**
     * The context supplies the message writers that writeTo uses to serialize the ProblemDetail
     * body as JSON.
     */
    private final ServerResponse.Context context;

    public ProblemDetailExceptionHandler(MessageSource messageSource,
        ServerResponse.Context context) {
        this.messageSource = messageSource;
        this.context = context;
    }

    @Override
    public Mono<Void> handle(ServerWebExchange exchange, Throwable ex) {
        // Some failures are passed on with Mono.error so the next handler in order renders them:
        // anything that is not an ErrorResponse, and anything raised after the response is
        // committed, when the status and headers can no longer change.
        if (!(ex instanceof ErrorResponse) || exchange.getResponse().isCommitted()) {
            return Mono.error(ex);
        }
        // Only ErrorResponse instances get this far, and each keeps its own status, so the
        // INTERNAL_SERVER_ERROR default is not what decides the status here.
        var errorResponse = Exceptions.createErrorResponse(ex, HttpStatus.INTERNAL_SERVER_ERROR,
            exchange, messageSource);
        // Server errors are logged with their stack trace. Client errors such as 404 or 409 are
        // logged only at debug, with the message alone.
        if (errorResponse.getStatusCode().is5xxServerError()) {
            log.error("Request {} failed", exchange.getRequest().getPath(), ex);
        } else {
            log.debug("Request {} failed: {}", exchange.getRequest().getPath(), ex.getMessage());
        }
        // The exception's own headers are copied first. contentType is set after them, so it
        // replaces any Content-Type those headers carried.
        return ServerResponse.status(errorResponse.getStatusCode())
            .headers(headers -> headers.addAll(errorResponse.getHeaders()))
            .contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .bodyValue(errorResponse.getBody())
            .flatMap(response -> response.writeTo(exchange, context));
    }
}
