/*
 * The caller's identity from the reactive security context.
 */
package run.halo.app.ecommerce.util;

import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;

import reactor.core.publisher.Mono;

public final class SecurityUtils {

    private static final AuthenticationTrustResolver TRUST_RESOLVER =
        new AuthenticationTrustResolverImpl();

    private SecurityUtils() {
    }

    /**
     * True for a signed-in user, false for an anonymous caller or no security context.
     */
    public static Mono<Boolean> isAuthenticated() {
        return authentication().hasElement();
    }

    /**
     * The signed-in user's name; empty for an anonymous caller.
     */
    public static Mono<String> currentUsername() {
        return authentication().map(Authentication::getName);
    }

    private static Mono<Authentication> authentication() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(TRUST_RESOLVER::isAuthenticated);
    }
}
