/*
 * Decides which profile step a user must finish next. The one step is binding a phone number: a
 * user without one is sent to `/complete-profile/phone`.
 */
package run.halo.app.security.profile;

import java.net.URI;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;

@Component
@RequiredArgsConstructor
public class ProfileCompletionFlow {

    private static final ProfileCompletionStep PHONE_STEP = new ProfileCompletionStep(
        URI.create("/complete-profile/phone"),
        URI.create("phone-required"),
        "Bind a phone number to your account to continue."
    );

    private final UserService userService;

    /**
     * The next step, or empty when the profile is complete or the user does not exist.
     */
    public Mono<ProfileCompletionStep> findNext(String username) {
        return userService.getUser(username)
            .filter(user -> user.getSpec() == null
                || !StringUtils.hasText(user.getSpec().getPhone()))
            .map(user -> PHONE_STEP);
    }
}
