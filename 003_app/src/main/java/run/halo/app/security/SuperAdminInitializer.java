/*
 * Creates the first super admin at start from the settings
 * `halo.security.initializer.super-admin-username` (default `admin`) and
 * `halo.security.initializer.super-admin-password`. Without a password no admin is created; an
 * existing user of that name is left as it is.
 */
package run.halo.app.security;

import java.time.Instant;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.Metadata;

/**
 * Runs once the application is ready and creates the admin through UserService with the super
 * role.
 */
@Slf4j
@Component
public class SuperAdminInitializer {

    /**
     * The admin role: its authority {@code ROLE_super-role} passes every rule.
     */
    public static final String SUPER_ROLE_NAME = "super-role";

    private final UserService userService;

    private final PasswordEncoder passwordEncoder;

    private final String username;

    private final String password;

    /**
     * The empty default after ":" turns an unset password property into "", which initialize
     * treats as no password.
     */
    public SuperAdminInitializer(UserService userService, PasswordEncoder passwordEncoder,
        @Value("${halo.security.initializer.super-admin-username:admin}") String username,
        @Value("${halo.security.initializer.super-admin-password:}") String password) {
        this.userService = userService;
        this.passwordEncoder = passwordEncoder;
        this.username = username;
        this.password = password;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void initialize() {
        // hasText also rejects a password made only of spaces.
        if (!StringUtils.hasText(password)) {
            log.warn("No super admin password is set "
                + "(halo.security.initializer.super-admin-password); no admin is created.");
            return;
        }
        // Checks for the user first, so a restart with the same settings neither fails nor changes
        // an existing admin's password. block makes startup wait for the creation and rethrows its
        // error.
        userService.getUser(username)
            .hasElement()
            .flatMap(exists -> exists ? Mono.empty() : userService.createUser(superAdmin(),
                    Set.of(SUPER_ROLE_NAME))
                .doOnNext(user -> log.info("Created the super admin {}", username)))
            .block();
    }

    /**
     * Encodes with the PasswordEncoder bean, the delegating encoder, so the stored value starts
     * with an {id} prefix such as {bcrypt} that matching later reads.
     */
    private User superAdmin() {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(username);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(username);
        user.getSpec().setPassword(passwordEncoder.encode(password));
        // The registration time is the start of the run that created the admin.
        user.getSpec().setRegisteredAt(Instant.now());
        return user;
    }
}
