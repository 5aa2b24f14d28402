/*
 * Puts the ProfileCompletionFilter right after authentication.
 */
package run.halo.app.security;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.web.server.savedrequest.ServerRequestCache;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.profile.ProfileCompletionFlow;

@Component
@RequiredArgsConstructor
class ProfileCompletionConfigurer implements SecurityConfigurer {

    private final ProfileCompletionFlow profileCompletionFlow;

    private final ServerRequestCache requestCache;

    private final ServerResponse.Context responseContext;

    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        // Placed after AUTHENTICATION so the filter sees this request's signed-in user. Each build
        // of the chain creates a new filter that shares the injected flow, request cache, response
        // context and message source.
        http.addFilterAfter(new ProfileCompletionFilter(profileCompletionFlow, requestCache,
            responseContext, messageSource), SecurityWebFiltersOrder.AUTHENTICATION);
    }
}
