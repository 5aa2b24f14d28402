/*
 * The one security filter chain: form sign-in at `/login`, HTTP Basic, an anonymous token for
 * everyone else (the rules tell it from a signed-in user), then every SecurityConfigurer bean in
 * its `@Order`; a request no configurer ruled on is open.
 */
package run.halo.app.security;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.codec.HttpMessageWriter;
import org.springframework.http.codec.ServerCodecConfigurer;
import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.reactive.EnableWebFluxSecurity;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;
import org.springframework.security.web.server.csrf.CsrfWebFilter;
import org.springframework.security.web.server.savedrequest.ServerRequestCache;
import org.springframework.security.web.server.savedrequest.WebSessionServerRequestCache;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.reactive.result.view.ViewResolver;

import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration(proxyBeanMethods = false)
@EnableWebFluxSecurity
public class WebServerSecurityConfig {

    @Bean
    SecurityWebFilterChain securityWebFilterChain(ServerHttpSecurity http,
        ObjectProvider<SecurityConfigurer> configurers, ServerRequestCache requestCache) {
        // The shared request cache lets a sign-in send the user back to the request that was saved
        // before it.
        http.csrf(csrf -> csrf.requireCsrfProtectionMatcher(csrfProtectionMatcher()))
            .requestCache(spec -> spec.requestCache(requestCache))
            .formLogin(Customizer.withDefaults())
            .httpBasic(Customizer.withDefaults())
            .anonymous(Customizer.withDefaults());
        // Each configurer adds its rules before the catch-all below. Matchers are tried in the
        // order they were added, so a configurer's rule for a path wins over permitAll.
        configurers.orderedStream().forEach(configurer -> configurer.configure(http));
        // Must come after the configurers: it covers only requests that no earlier matcher took.
        http.authorizeExchange(spec -> spec.anyExchange().permitAll());
        return http.build();
    }

    /**
     * Spring's rule (every unsafe method) except requests that carry an Authorization header:
     * a browser never adds one to a cross-site request, so API calls signed with Basic need no
     * token.
     */
    private static ServerWebExchangeMatcher csrfProtectionMatcher() {
        // Matches any request that has an Authorization header, whatever its scheme or value.
        ServerWebExchangeMatcher authorizationHeader = exchange ->
            exchange.getRequest().getHeaders().containsHeader("Authorization")
                ? ServerWebExchangeMatcher.MatchResult.match()
                : ServerWebExchangeMatcher.MatchResult.notMatch();
        // Example: a POST with a session cookie and no Authorization header needs a CSRF token;
        // the same POST with Authorization: Basic skips the check; a GET never needs one.
        return new AndServerWebExchangeMatcher(CsrfWebFilter.DEFAULT_CSRF_MATCHER,
            new NegatedServerWebExchangeMatcher(authorizationHeader));
    }

    /**
     * Matching reads the {id} prefix of the stored hash, so hashes made with any algorithm the
     * delegating encoder supports still verify.
     */
    @Bean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    /**
     * One bean shared by the filter chain and ProfileCompletionFilter, so both save and read
     * requests in the same web session.
     */
    @Bean
    ServerRequestCache serverRequestCache() {
        return new WebSessionServerRequestCache();
    }

    /**
     * Lets code outside the router, such as security filters and handlers, write ServerResponse
     * bodies with the application's codecs and view resolvers.
     */
    @Bean
    ServerResponse.Context serverResponseContext(ServerCodecConfigurer codecConfigurer,
        ObjectProvider<ViewResolver> viewResolvers) {
        return new ServerResponse.Context() {
            @Override
            public List<HttpMessageWriter<?>> messageWriters() {
                return codecConfigurer.getWriters();
            }

            @Override
            public List<ViewResolver> viewResolvers() {
                // Read on each call, in bean order.
                return viewResolvers.orderedStream().toList();
            }
        };
    }
}
