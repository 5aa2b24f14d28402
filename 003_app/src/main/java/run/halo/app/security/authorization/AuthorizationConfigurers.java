/*
 * Who may call the API groups. Ordered before the private-site rule (350), so that a signed-in
 * user never passes a console rule on that rule's word. What these rules leave out (theme
 * bootstrap, the public and mini program groups, pages) stays open unless the private-site rule
 * closes it.
 */
package run.halo.app.security.authorization;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.security.web.server.util.matcher.AndServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.NegatedServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;

import run.halo.app.security.SuperAdminInitializer;
import run.halo.app.security.authentication.SecurityConfigurer;

@Configuration(proxyBeanMethods = false)
public class AuthorizationConfigurers {

    private static final String UI_THEME_BOOTSTRAP =
        "/apis/uc.api.halo.run/v1alpha1/ui-themes/bootstrap";

    @Bean
    @Order(0)
    SecurityConfigurer apiAuthorizationConfigurer() {
        // The user center groups, the own-account console routes and the profile completion
        // pages need a signed-in user.
        var signedIn = except(ServerWebExchangeMatchers.pathMatchers("/apis/uc.*/**",
            "/apis/api.console.halo.run/v1alpha1/users/-/**", "/complete-profile/**"),
            UI_THEME_BOOTSTRAP);
        // Every other API, the console groups and the extension API among them, needs the admin.
        var admin = except(ServerWebExchangeMatchers.pathMatchers("/api/**", "/apis/**"),
            UI_THEME_BOOTSTRAP,
            "/apis/api.halo.run/**",
            "/apis/api.content.halo.run/**",
            "/apis/api.plugin.halo.run/**",
            "/apis/mp.api.ecommerce.halo.run/**");
        return http -> http.authorizeExchange(spec -> spec
            .matchers(signedIn).authenticated()
            .matchers(admin).hasRole(SuperAdminInitializer.SUPER_ROLE_NAME));
    }

    private static ServerWebExchangeMatcher except(ServerWebExchangeMatcher matcher,
        String... paths) {
        return new AndServerWebExchangeMatcher(matcher,
            new NegatedServerWebExchangeMatcher(ServerWebExchangeMatchers.pathMatchers(paths)));
    }
}
