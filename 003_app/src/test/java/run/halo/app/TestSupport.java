package run.halo.app;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.springframework.http.HttpHeaders;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.ErrorResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;

/**
 * What the application tests share: users made through the user service, Basic sign-in,
 * writes of one settings group, and the message code of an error.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static Consumer<HttpHeaders> basic(String username, String password) {
        return headers -> headers.setBasicAuth(username, password);
    }

    /** The client, signed in with Basic on every call. */
    public static WebTestClient as(WebTestClient webClient, String username, String password) {
        return webClient.mutate().defaultHeaders(basic(username, password)).build();
    }

    /**
     * The problem-detail message code of the error the call ends in.
     */
    public static String code(Mono<?> mono) {
        try {
            mono.block();
        } catch (Exception e) {
            if (e instanceof ErrorResponse error) {
                return error.getDetailMessageCode();
            }
            throw e;
        }
        throw new AssertionError("no error");
    }

    /**
     * A user with the customer role, made through the user service unless the name is taken.
     */
    public static void user(UserService userService, PasswordEncoder passwordEncoder, String name,
        String password, String displayName, String phone) {
        var user = new User();
        user.setMetadata(new Metadata());
        user.getMetadata().setName(name);
        user.setSpec(new User.UserSpec());
        user.getSpec().setDisplayName(displayName);
        user.getSpec().setPhone(phone);
        user.getSpec().setPassword(passwordEncoder.encode(password));
        userService.getUser(name).switchIfEmpty(userService.createUser(user, Set.of("customer")))
            .block();
    }

    /**
     * Makes the group the only data of the named ConfigMap, creating it if missing, retrying
     * while a reconciler writes the ConfigMap back.
     */
    public static void setting(ReactiveExtensionClient client, String name, String group,
        String json) {
        client.fetch(ConfigMap.class, name)
            .switchIfEmpty(Mono.fromSupplier(() -> {
                var config = new ConfigMap();
                config.setMetadata(new Metadata());
                config.getMetadata().setName(name);
                return config;
            }))
            .flatMap(config -> {
                config.setData(Map.of(group, json));
                return config.getMetadata().getVersion() == null
                    ? client.create(config) : client.update(config);
            })
            .retry(5).block();
    }
}
