/*
 * Finds the account of a phone number, whichever spelling it was stored under (CN numbers with or
 * without +86 or 0086).
 */
package run.halo.app.security.authentication.phone;

import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.sms.PhoneNumbers;

@Component
@RequiredArgsConstructor
public class PhoneUserDetailsService {

    private final ReactiveExtensionClient client;

    /**
     * The first account (by the default sort) that holds the phone and is not being deleted;
     * empty when none does.
     */
    public Mono<UserDetails> findByPhone(String phone) {
        return client.listAll(User.class, ListOptions.builder()
                    .andQuery(PhoneNumbers.query(phone))
                    .andQuery(ExtensionUtil.notDeleting())
                    .build(),
                ExtensionUtil.defaultSort())
            .next()
            .map(user -> org.springframework.security.core.userdetails.User
                .withUsername(user.getMetadata().getName())
                .password(Objects.toString(user.getSpec().getPassword(), ""))
                .roles(user.getSpec().getRoles() == null ? new String[0]
                    : user.getSpec().getRoles().toArray(String[]::new))
                .build());
    }
}
