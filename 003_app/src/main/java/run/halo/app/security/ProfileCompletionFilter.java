/*
 * Holds back signed-in users whose profile is incomplete until they finish the next required step.
 * Each request first goes through an exempt-path check. For any other request, the current
 * authentication is screened and the profile completion flow is asked for the next step. With no
 * step, the request carries on down the chain. With a step, browser page loads are saved and
 * redirected to the step's location, while API, XHR and other requests get a localized 403
 * problem-detail response.
 */
package run.halo.app.security;

import java.util.Locale;
import java.util.Optional;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ProblemDetail;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.web.server.DefaultServerRedirectStrategy;
import org.springframework.security.web.server.ServerRedirectStrategy;
import org.springframework.security.web.server.savedrequest.ServerRequestCache;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.OrServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.WebFilter;
import org.springframework.web.server.WebFilterChain;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.Exceptions;
import run.halo.app.infra.utils.HaloUtils;
import run.halo.app.security.authentication.WebExchangeMatchers;
import run.halo.app.security.profile.ProfileCompletionFlow;
import run.halo.app.security.profile.ProfileCompletionStep;

class ProfileCompletionFilter implements WebFilter {

    /**
     * Users holding this exact authority are never held back for profile completion.
     */
    private static final String SUPER_ROLE_AUTHORITY = "ROLE_super-role";

    private final ProfileCompletionFlow profileCompletionFlow;

    private final ServerRequestCache requestCache;

    private final ServerResponse.Context responseContext;

    private final MessageSource messageSource;

    /**
     * Its isAuthenticated check rejects anonymous authentications, so guests are never asked to
     * complete a profile.
     */
    private final AuthenticationTrustResolver authenticationTrustResolver =
        new AuthenticationTrustResolverImpl();

    private final ServerRedirectStrategy redirectStrategy = new DefaultServerRedirectStrategy();

    private final ServerWebExchangeMatcher exemptMatcher = createExemptMatcher();

    private final ServerWebExchangeMatcher navigationMatcher = createNavigationMatcher();

    ProfileCompletionFilter(ProfileCompletionFlow profileCompletionFlow,
        ServerRequestCache requestCache, ServerResponse.Context responseContext,
        MessageSource messageSource) {
        this.profileCompletionFlow = profileCompletionFlow;
        this.requestCache = requestCache;
        this.responseContext = responseContext;
        this.messageSource = messageSource;
    }

    @Override
    public Mono<Void> filter(ServerWebExchange exchange, WebFilterChain chain) {
        // Exempt paths skip the check so that users can still sign in, sign out, reach the
        // completion pages and see errors; otherwise the redirect target itself would be blocked.
        return exemptMatcher.matches(exchange)
            .flatMap(result -> {
                if (result.isMatch()) {
                    return chain.filter(exchange);
                }

                // Wrapping the step in Optional turns "no step needed" into a value, because an
                // empty Mono would end the flatMap without calling the rest of the filter chain.
                return requiredStep()
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty())
                    .flatMap(step -> step
                        .map(value -> handleIncompleteUser(exchange, value))
                        .orElseGet(() -> chain.filter(exchange)));
            });
    }

    private Mono<ProfileCompletionStep> requiredStep() {
        // An empty result lets the request through. That happens when there is no security
        // context, the user is not authenticated, the token is an OAuth2 login, the user has the
        // super role, or findNext gives no step.
        return ReactiveSecurityContextHolder.getContext()
            .map(SecurityContext::getAuthentication)
            .filter(authenticationTrustResolver::isAuthenticated)
            .filter(authentication -> !(authentication instanceof OAuth2AuthenticationToken))
            .filter(authentication -> !hasSuperRole(authentication))
            .flatMap(authentication -> profileCompletionFlow.findNext(authentication.getName()));
    }

    private Mono<Void> handleIncompleteUser(ServerWebExchange exchange,
        ProfileCompletionStep step) {
        return navigationMatcher.matches(exchange)
            .flatMap(result -> {
                // Only page loads are redirected: a GET that accepts HTML, outside the API and
                // actuator paths, and not sent as XHR. An XHR to the same path gets the JSON error
                // instead, since a redirect answer would not move the browser page.
                if (result.isMatch() && !HaloUtils.isXhr(exchange.getRequest().getHeaders())) {
                    // Saving the request first lets the original page be restored after the step
                    // is done, and the redirect is sent only once saving completes.
                    return requestCache.saveRequest(exchange)
                        .then(redirectStrategy.sendRedirect(exchange, step.location()));
                }

                Locale locale = Exceptions.getLocale(exchange);
                // The step's own detail text is the default when no localized message exists for
                // the key built from its problem type.
                String detail = messageSource.getMessage(
                    "problemDetail.profile." + step.problemType(),
                    null,
                    step.problemDetail(),
                    locale
                );
                ProblemDetail problem = ProblemDetail.forStatusAndDetail(
                    HttpStatus.FORBIDDEN, detail
                );
                // The title falls back to the title that ProblemDetail already derived from the
                // 403 status.
                problem.setTitle(messageSource.getMessage(
                    "problemDetail.title.profileCompletionRequired",
                    null,
                    problem.getTitle(),
                    locale
                ));
                // The type carries the step's problem type, the same value used to build the
                // message key, so each step yields a distinct problem type.
                problem.setType(step.problemType());
                return ServerResponse.status(HttpStatus.FORBIDDEN)
                    .contentType(MediaType.APPLICATION_PROBLEM_JSON)
                    .bodyValue(problem)
                    .flatMap(response -> response.writeTo(exchange, responseContext));
            });
    }

    private static boolean hasSuperRole(Authentication authentication) {
        // Only an exact string match on the authority counts.
        return authentication.getAuthorities().stream()
            .anyMatch(authority -> SUPER_ROLE_AUTHORITY.equals(authority.getAuthority()));
    }

    private static ServerWebExchangeMatcher createExemptMatcher() {
        var paths = ServerWebExchangeMatchers.pathMatchers(
            "/oauth2/authorization/**",
            "/login/**",
            "/signup",
            "/password-reset/**",
            "/logout",
            "/logout/impersonate",
            "/sudo",
            "/sudo/**",
            "/complete-profile/**",
            "/system/setup",
            "/error",
            "/favicon.ico"
        );
        // Only GET on this one endpoint is exempt; other methods on the same path are still
        // checked.
        var smsRegionsExempt = ServerWebExchangeMatchers.pathMatchers(
            HttpMethod.GET, "/apis/api.halo.run/v1alpha1/sms/regions");
        return new OrServerWebExchangeMatcher(paths, smsRegionsExempt);
    }

    private static ServerWebExchangeMatcher createNavigationMatcher() {
        // All three conditions must hold: a GET request, the HTML media-type check, and a path
        // outside the API and actuator paths.
        return new AndServerWebExchangeMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.GET, "/**"),
            WebExchangeMatchers.ignoringMediaTypeAll(MediaType.TEXT_HTML),
            new NegatedServerWebExchangeMatcher(
                ServerWebExchangeMatchers.pathMatchers("/api/**", "/apis/**", "/actuator/**")
            )
        );
    }
}
