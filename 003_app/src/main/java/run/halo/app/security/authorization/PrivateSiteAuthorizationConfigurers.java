/*
 * Restricts access to the site and its public APIs when the basic system setting requires login.
 * Two configurer beans add path rules to the reactive security chain. One leaves two SMS endpoints
 * open and guards the public API groups. The other guards every path except the pre-authentication
 * pages. Both hand the decision to an inner authorization manager, which reads the setting on each
 * request and, when login is required, admits only callers the trust resolver counts as
 * authenticated.
 */
package run.halo.app.security.authorization;

import org.springframework.context.annotation.Bean;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authorization.AuthorizationDecision;
import org.springframework.security.authorization.AuthorizationResult;
import org.springframework.security.authorization.ReactiveAuthorizationManager;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authorization.AuthorizationContext;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.license.ActivationService;
import run.halo.app.security.authentication.SecurityConfigurer;

@Component
public class PrivateSiteAuthorizationConfigurers {
    private final SystemConfigFetcher environmentFetcher;
    private final ActivationService activationService;
    /**
     * The resolver treats anonymous and unauthenticated tokens as not authenticated, so anonymous
     * visitors are refused whenever login is required.
     */
    private final AuthenticationTrustResolver authenticationTrustResolver =
        new AuthenticationTrustResolverImpl();

    public PrivateSiteAuthorizationConfigurers(SystemConfigFetcher environmentFetcher,
        ActivationService activationService) {
        this.environmentFetcher = environmentFetcher;
        this.activationService = activationService;
    }

    @Bean
    @Order(-100)
    SecurityConfigurer publicAPIsProtectAuthorizationConfigurer() {
        // These SMS endpoints stay public for anonymous calls.
        return http -> http.authorizeExchange(spec -> spec
            .pathMatchers("/apis/api.halo.run/v1alpha1/sms/anonymous/send",
                "/apis/api.halo.run/v1alpha1/sms/regions")
            .permitAll())

            // protect other public APIs
            .authorizeExchange(spec -> spec
                .pathMatchers("/apis/api.halo.run/**",
                    "/apis/api.content.halo.run/**",
                    "/apis/api.plugin.halo.run/**")
                .access(new PrivateSiteAuthorizationManager())
            );
    }

    @Bean
    @Order(350)
    SecurityConfigurer privateSiteAuthorizationConfigurer() {
        // The negated matcher keeps the login, signup, challenge, password-reset and captcha pages
        // reachable while the site is private, so visitors can still sign in.
        return http -> http.authorizeExchange(
            spec -> spec.matchers(privateSiteMatcher())
                .access(new PrivateSiteAuthorizationManager()));
    }

    // Matches every request except the pre-authentication pages.
    private static ServerWebExchangeMatcher privateSiteMatcher() {
        var preauthMatcher = ServerWebExchangeMatchers.pathMatchers("/login/**", "/signup/**",
            "/challenges/**", "/password-reset/**", "/captcha/**");
        return new NegatedServerWebExchangeMatcher(preauthMatcher);
    }

    class PrivateSiteAuthorizationManager
        implements ReactiveAuthorizationManager<AuthorizationContext> {

        @Override
        public Mono<AuthorizationResult> authorize(Mono<Authentication> authentication,
            AuthorizationContext context) {
            // When login is not required, the filter drops the false value and this returns an
            // empty result, so the manager gives no decision. When login is required, an anonymous
            // token maps to isAuthenticated false and becomes a denying decision. An empty
            // authentication stream also gives no decision.
            return isLoginRequired()
                .filter(Boolean::booleanValue)
                .flatMap(required -> authentication
                    .map(authenticationTrustResolver::isAuthenticated)
                    .map(AuthorizationDecision::new)
                );
        }

        /**
         * If the basic setting group is missing, login is treated as not required.
         */
        private Mono<Boolean> isLoginRequired() {
            return environmentFetcher.fetch("basic",
                    SystemSetting.Basic.class)
                .map(SystemSetting.Basic::isLoginRequiredForAccess)
                .defaultIfEmpty(false);
        }
    }
}
