/*
 * Answers a failed mini program sign-in, or an unusable token, with a 401 problem detail in the
 * request's language.
 */
package run.halo.app.security.authentication.mp;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationFailureHandler;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.Exceptions;

@RequiredArgsConstructor
public class MiniProgramAuthenticationFailureHandler implements ServerAuthenticationFailureHandler {

    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    @Override
    public Mono<Void> onAuthenticationFailure(WebFilterExchange webFilterExchange,
        AuthenticationException exception) {
        var exchange = webFilterExchange.getExchange();
        // Passes 401 as the status when building the problem detail from the exception, with
        // messageSource for its text.
        var errorResponse = Exceptions.createErrorResponse(exception, HttpStatus.UNAUTHORIZED,
            exchange, messageSource);
        // Takes the status from the built response rather than a constant. writeTo needs the
        // context for its message writers, and the returned Mono completes once the body is
        // written.
        return ServerResponse.status(errorResponse.getStatusCode())
            .contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .bodyValue(errorResponse.getBody())
            .flatMap(response -> response.writeTo(exchange, context));
    }
}
