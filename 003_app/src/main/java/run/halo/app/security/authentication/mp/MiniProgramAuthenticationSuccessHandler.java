/*
 * Answers a mini program sign-in with its token as JSON:
 * `{"token": ..., "expiresAt": ..., "username": ...}`; later calls send it as
 * `Authorization: Bearer <token>`.
 */
package run.halo.app.security.authentication.mp;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.WebFilterExchange;
import org.springframework.security.web.server.authentication.ServerAuthenticationSuccessHandler;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

@RequiredArgsConstructor
public class MiniProgramAuthenticationSuccessHandler implements ServerAuthenticationSuccessHandler {

    private final ServerResponse.Context context;

    /**
     * Written by the context's JSON writer as one object with these three fields.
     */
    record TokenResponse(String token, Instant expiresAt, String username) {
    }

    @Override
    public Mono<Void> onAuthenticationSuccess(WebFilterExchange webFilterExchange,
        Authentication authentication) {
        // The cast assumes the sign-in produced a MiniProgramAuthentication; any other
        // Authentication throws ClassCastException. The username may be the anonymous user, and a
        // token is still returned.
        var mpa = (MiniProgramAuthentication) authentication;
        return ServerResponse.ok().contentType(MediaType.APPLICATION_JSON)
            .bodyValue(new TokenResponse(mpa.getToken(), mpa.getExpiresAt(), mpa.getUsername()))
            .flatMap(response -> response.writeTo(webFilterExchange.getExchange(), context));
    }
}
