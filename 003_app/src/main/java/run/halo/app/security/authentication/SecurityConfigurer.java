/*
 * Adds its part (rules, filters) to the one security filter chain. Every bean of this type is
 * applied in its `@Order`.
 */
package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

@FunctionalInterface
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
