/*
 * Recognises a mini program caller on every request by its token, `Authorization: Bearer <token>`,
 * as a MiniProgramAuthentication for that request alone (nothing is kept in a session). An unusable
 * token is answered with 401; requests without a bearer token pass untouched.
 */
package run.halo.app.security.authentication.mp;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpHeaders;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.security.authentication.SecurityConfigurer;

/**
 * Registers the bearer-token filter through the bean's configure method; the same token generator
 * that issues mini program tokens also resolves them here.
 */
@Component
@RequiredArgsConstructor
class MiniProgramTokenAuthenticationConfigurer implements SecurityConfigurer {

    /**
     * Matched case-insensitively over all seven characters, including the space, so "bearer x" and
     * "BEARER x" both qualify. The token is the rest of the header with surrounding whitespace
     * stripped.
     */
    private static final String BEARER = "Bearer ";

    private final MiniProgramTokenGenerator tokenGenerator;

    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        // The converter below stores the token string as the credentials. read runs lazily on
        // subscription, so a BadCredentialsException it throws becomes an error signal, which the
        // filter passes to the failure handler.
        ReactiveAuthenticationManager manager = authentication -> Mono.fromCallable(
            () -> tokenGenerator.read((String) authentication.getCredentials()));
        var filter = new AuthenticationWebFilter(manager);
        // A missing Authorization header, or one with another scheme such as "Basic abc", gives an
        // empty result. The request then continues without being authenticated.
        filter.setServerAuthenticationConverter(exchange -> Mono.justOrEmpty(
                exchange.getRequest().getHeaders().getFirst(HttpHeaders.AUTHORIZATION))
            .filter(header -> header.regionMatches(true, 0, BEARER, 0, BEARER.length()))
            .map(header -> UsernamePasswordAuthenticationToken.unauthenticated(null,
                header.substring(BEARER.length()).strip())));
        filter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource));
        // The filter sits at the authentication position, so the token is resolved before the
        // authorization rules look at the request.
        http.addFilterAt(filter, SecurityWebFiltersOrder.AUTHENTICATION);
    }
}
