package run.halo.app.security.authentication;

import org.springframework.security.config.web.server.ServerHttpSecurity;

/**
 * Adds its part (rules, filters) to the one security filter chain. Every bean of this type is
 * applied in its {@code @Order}.
 */
@FunctionalInterface
public interface SecurityConfigurer {

    void configure(ServerHttpSecurity http);
}
