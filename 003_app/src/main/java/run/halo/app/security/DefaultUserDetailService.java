/*
 * Password sign-in (form and HTTP Basic) over the User extensions: the spec's encoded password, and
 * one authority `ROLE_<name>` per role name. A user without a password, or one being deleted, is
 * not found.
 */
package run.halo.app.security;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ExtensionUtil;

@Component
@RequiredArgsConstructor
public class DefaultUserDetailService implements ReactiveUserDetailsService {

    private final UserService userService;

    @Override
    public Mono<UserDetails> findByUsername(String username) {
        return userService.getUser(username)
            .filter(user -> !ExtensionUtil.isDeleted(user))
            .filter(user -> StringUtils.hasText(user.getSpec().getPassword()))
            .map(user -> org.springframework.security.core.userdetails.User
                .withUsername(user.getMetadata().getName())
                .password(user.getSpec().getPassword())
                .roles(user.getSpec().getRoles() == null ? new String[0]
                    : user.getSpec().getRoles().toArray(String[]::new))
                .build());
    }
}
