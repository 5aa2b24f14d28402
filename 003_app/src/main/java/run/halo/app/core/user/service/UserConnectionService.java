/*
 * Reads and writes the UserConnections between users and outside sign-in providers.
 */
package run.halo.app.core.user.service;

import org.springframework.security.oauth2.core.user.OAuth2User;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UserConnection;

public interface UserConnectionService {

    /**
     * The connections of that provider account (one, unless it was bound twice at once).
     */
    Flux<UserConnection> listByProviderUserId(String registrationId, String providerUserId);

    /**
     * Deletes every connection of that provider account.
     */
    Mono<Void> removeByProviderUserId(String registrationId, String providerUserId);

    /**
     * Connects the user to the provider account named by {@code oauth2User.getName()}.
     */
    Mono<UserConnection> createUserConnection(String username, String registrationId,
        OAuth2User oauth2User);
}
