/*
 * Wires the extension store: the index snapshot manager over the work directory, the kinds
 * registered at start, every CustomEndpoint under /apis/{group}/{version}, and the REST API of
 * the registered kinds.
 */
package run.halo.app.extension;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.web.reactive.function.server.RequestPredicates;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.UITheme;
import run.halo.app.core.extension.UIThemeOverride;
import run.halo.app.core.extension.User;
import run.halo.app.core.extension.UserConnection;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.index.IndexEngine;
import run.halo.app.extension.index.IndexSnapshotManager;
import run.halo.app.extension.index.IndexSnapshotWriteBarrier;
import run.halo.app.extension.index.ValueIndexSpec;
import run.halo.app.extension.store.ExtensionStoreRepository;
import run.halo.app.sms.extension.SmsCodeRecord;

import tools.jackson.databind.json.JsonMapper;

/**
 * Declares the beans that start the extension layer. The snapshot manager receives the scheme
 * manager only through an ObjectProvider, which lets DefaultSchemeManager, itself constructed with
 * the snapshot manager, be created without a circular dependency. Kind registration waits for the
 * SmartInitializingSingleton phase, each register call blocking until that kind's indices are
 * filled. The two router beans supply the custom endpoint routes and the generic kind API.
 */
@Configuration(proxyBeanMethods = false)
public class ExtensionConfiguration {

    @Bean
    IndexSnapshotManager indexSnapshotManager(@Value("${halo.work-dir}") Path workDir,
        ExtensionStoreRepository repository, IndexSnapshotWriteBarrier barrier,
        IndexEngine indexEngine, ObjectProvider<SchemeManager> schemeManager,
        DatabaseClient database) {
        return new IndexSnapshotManager(workDir, repository, barrier, indexEngine, schemeManager,
            database);
    }

    /** Registers the kinds once every bean exists, so the schema is in place. */
    @Bean
    SmartInitializingSingleton extensionSchemesInitializer(DefaultSchemeManager schemeManager) {
        // The callback runs once, after all singletons are created; registering any kind twice
        // throws, so this list must not repeat a class.
        return () -> {
            schemeManager.register(ConfigMap.class);
            // The extra index maps a missing spec or a missing phone to an empty list, so such
            // users simply have no entry in spec.phone.
            schemeManager.register(User.class, List.<ValueIndexSpec<User, ?>>of(
                ValueIndexSpec.of("spec.phone", user -> Optional.ofNullable(user.getSpec())
                    .map(User.UserSpec::getPhone).stream().toList())));
            schemeManager.register(UITheme.class);
            schemeManager.register(UIThemeOverride.class);
            schemeManager.register(SmsCodeRecord.class);
            // UserConnection gets two extra indices, on the registration id and the provider user
            // id, each empty when spec or the value is null.
            schemeManager.register(UserConnection.class,
                List.<ValueIndexSpec<UserConnection, ?>>of(
                    ValueIndexSpec.of("spec.registrationId", connection -> Optional.ofNullable(
                        connection.getSpec()).map(UserConnection.UserConnectionSpec
                        ::getRegistrationId).stream().toList()),
                    ValueIndexSpec.of("spec.providerUserId", connection -> Optional.ofNullable(
                        connection.getSpec()).map(UserConnection.UserConnectionSpec
                        ::getProviderUserId).stream().toList())));
        };
    }

    @Bean
    RouterFunction<ServerResponse> customEndpoints(ObjectProvider<CustomEndpoint> endpoints) {
        // orderedStream follows the endpoints' declared order, and joining with and makes the
        // first matching endpoint win. For group g and version v1, an endpoint's routes are nested
        // under /apis/g/v1. With no endpoints, the fallback route matches nothing.
        return endpoints.orderedStream()
            .map(endpoint -> {
                var groupVersion = endpoint.groupVersion();
                return RouterFunctions.nest(RequestPredicates.path(
                        "/apis/" + groupVersion.group() + "/" + groupVersion.version()),
                    endpoint.endpoint());
            })
            .reduce(RouterFunction::and)
            .orElse(request -> Mono.empty());
    }

    @Bean
    RouterFunction<ServerResponse> extensionApi(SchemeManager schemeManager,
        ReactiveExtensionClient client, JsonMapper jsonMapper) {
        // The generic API declines any path that is not a registered kind, leaving other routes
        // free to handle it.
        return new ExtensionRouterFunction(schemeManager, client, jsonMapper);
    }
}
