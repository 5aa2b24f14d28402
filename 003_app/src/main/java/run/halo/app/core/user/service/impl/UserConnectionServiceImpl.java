/*
 * Keeps UserConnection extensions through the extension client: lists and removes those of one
 * provider user, and creates one that binds a user to a provider account.
 */
package run.halo.app.core.user.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UserConnection;
import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.extension.ExtensionUtil;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.index.query.Queries;

/**
 * Every read, create and delete goes through the injected client; the class keeps no state of its
 * own.
 */
@Service
@RequiredArgsConstructor
public class UserConnectionServiceImpl implements UserConnectionService {

    private final ReactiveExtensionClient client;

    @Override
    public Flux<UserConnection> listByProviderUserId(String registrationId,
        String providerUserId) {
        // Both equality queries must hold, so a connection matches only with the same registration
        // id and provider user id. All matches are returned, in the default sort.
        return client.listAll(UserConnection.class, ListOptions.builder()
                .andQuery(Queries.equal("spec.registrationId", registrationId))
                .andQuery(Queries.equal("spec.providerUserId", providerUserId))
                .build(),
            ExtensionUtil.defaultSort());
    }

    @Override
    public Mono<Void> removeByProviderUserId(String registrationId, String providerUserId) {
        // concatMap deletes one connection at a time in listed order. then() completes after the
        // last delete, or at once when none match, and the first failed delete stops the rest.
        return listByProviderUserId(registrationId, providerUserId)
            .concatMap(client::delete)
            .then();
    }

    @Override
    public Mono<UserConnection> createUserConnection(String username, String registrationId,
        OAuth2User oauth2User) {
        // Metadata and spec start empty. The connection gets a prefix to generate its name from
        // rather than a fixed name.
        var connection = new UserConnection();
        connection.setMetadata(new Metadata());
        connection.getMetadata().setGenerateName("connection-");
        connection.setSpec(new UserConnection.UserConnectionSpec());
        connection.getSpec().setRegistrationId(registrationId);
        connection.getSpec().setProviderUserId(oauth2User.getName());
        connection.getSpec().setUsername(username);
        return client.create(connection);
    }
}
