/*
 * Reads User extensions by name and creates them with the given role names, through the extension
 * client.
 */
package run.halo.app.core.user.service.impl;

import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ReactiveExtensionClient;

@Service
@RequiredArgsConstructor
public class UserServiceImpl implements UserService {

    private final ReactiveExtensionClient client;

    @Override
    public Mono<User> getUser(String username) {
        return client.fetch(User.class, username);
    }

    @Override
    public Mono<User> createUser(User user, Set<String> roleNames) {
        user.getSpec().setRoles(Set.copyOf(roleNames));
        return client.create(user);
    }
}
