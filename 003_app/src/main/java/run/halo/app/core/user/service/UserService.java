/*
 * Reads and creates users, the User extensions.
 */
package run.halo.app.core.user.service;

import java.util.Set;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;

public interface UserService {

    /**
     * Empty when no user has that name.
     */
    Mono<User> getUser(String username);

    /**
     * Creates the user holding exactly the given roles. A taken name (also a generated one) fails
     * with DuplicateNameException; the caller decides whether to retry.
     */
    Mono<User> createUser(User user, Set<String> roleNames);
}
