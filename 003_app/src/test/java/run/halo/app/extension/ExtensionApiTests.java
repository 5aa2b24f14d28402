/*
 * Drives the extension layer end to end inside a full Spring Boot context backed by an in-memory
 * H2 database. One test goes over the REST routes under /api/v1alpha1/configmaps with
 * WebTestClient, and the others call ReactiveExtensionClient directly. The REST test chains
 * create, duplicate create, update, stale update, patch, get, list and delete on one ConfigMap, so
 * each step depends on the state the step before it left. Mutating requests carry a CSRF token and
 * the class-level mock user holds the super-role role. A nested test configuration adds a custom
 * endpoint, and one test expects it under a group-and-version path.
 */
package run.halo.app.extension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.core.extension.User;
import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.index.query.Queries;
import run.halo.app.infra.exception.DuplicateNameException;

/**
 * DB_CLOSE_DELAY=-1 keeps the named in-memory H2 database open until the JVM exits, so rows that
 * one test leaves, such as the ConfigMap locked, stay visible to the other tests;
 * ProblemDetailTests uses the same URL and work dir.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///extension-api;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/extension-api-tests"})
@AutoConfigureWebTestClient
@WithMockUser(roles = "super-role")
class ExtensionApiTests {

    @Autowired
    WebTestClient webClient;

    // Used by the tests that skip HTTP and call the extension client directly.
    @Autowired
    ReactiveExtensionClient client;

    // Runs one ConfigMap named shop through its whole lifecycle, and each request relies on the
    // outcome of the one before it.
    @Test
    void configMapLifecycleOverRestApi() {
        // The server fills in the version and creation timestamp on create, and the first update
        // below is checked against that version.
        var created = webClient.mutateWith(csrf()).post().uri("/api/v1alpha1/configmaps")
            .bodyValue(Map.of("metadata", Map.of("name", "shop"), "data", Map.of("k", "v1")))
            .exchange().expectStatus().isOk()
            .expectBody(ConfigMap.class).returnResult().getResponseBody();
        assertThat(created.getMetadata().getVersion()).isNotNull();
        assertThat(created.getMetadata().getCreationTimestamp()).isNotNull();

        // A second create with a name already taken is refused with 409 CONFLICT, even though this
        // body carries no data.
        webClient.mutateWith(csrf()).post().uri("/api/v1alpha1/configmaps")
            .bodyValue(Map.of("metadata", Map.of("name", "shop")))
            .exchange().expectStatus().isEqualTo(HttpStatus.CONFLICT);

        // This changes the copy returned by create, which still holds the version from the create,
        // so the PUT below is an optimistic update against that version.
        created.getData().put("k", "v2");
        var updated = webClient.mutateWith(csrf()).put().uri("/api/v1alpha1/configmaps/shop")
            .bodyValue(created)
            .exchange().expectStatus().isOk()
            .expectBody(ConfigMap.class).returnResult().getResponseBody();
        // The update is accepted because created carried the current version, and the version in
        // the response must be strictly larger than the one sent.
        assertThat(updated.getMetadata().getVersion()).isGreaterThan(created.getMetadata().getVersion());
        // created still holds the old version.
        webClient.mutateWith(csrf()).put().uri("/api/v1alpha1/configmaps/shop")
            .bodyValue(created)
            .exchange().expectStatus().isEqualTo(HttpStatus.CONFLICT);

        // The body names only data.p, yet the GET below still sees data.k as v2 from the update,
        // so PATCH merges into the stored object and keeps keys the patch leaves out.
        webClient.mutateWith(csrf()).patch().uri("/api/v1alpha1/configmaps/shop")
            .bodyValue(Map.of("data", Map.of("p", "x")))
            .exchange().expectStatus().isOk();
        webClient.get().uri("/api/v1alpha1/configmaps/shop").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.data.k").isEqualTo("v2").jsonPath("$.data.p").isEqualTo("x");
        // page=1 and size=10 ask for the first page; the filter only checks that shop is among the
        // items, not where it sits or how many there are.
        webClient.get().uri("/api/v1alpha1/configmaps?page=1&size=10").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.items[?(@.metadata.name == 'shop')]").exists();

        // DELETE answers 200 with the object stamped with a deletionTimestamp, and the GET that
        // follows already gets 404.
        webClient.mutateWith(csrf()).delete().uri("/api/v1alpha1/configmaps/shop").exchange()
            .expectStatus().isOk()
            .expectBody().jsonPath("$.metadata.deletionTimestamp").exists();
        webClient.get().uri("/api/v1alpha1/configmaps/shop").exchange()
            .expectStatus().isNotFound();
    }

    // GreetingEndpoint declares only the relative route greetings/-, so the
    // /apis/api.console.halo.run/v1alpha1 prefix expected here has to be added by the application.
    @Test
    void customEndpointsAreServedUnderTheirGroupVersion() {
        webClient.get().uri("/apis/api.console.halo.run/v1alpha1/greetings/-").exchange()
            .expectStatus().isOk()
            .expectBody(String.class).isEqualTo("hello");
    }

    // @TestConfiguration adds this CustomEndpoint bean to the test context alongside the
    // application's own beans.
    @TestConfiguration
    static class GreetingEndpoint implements CustomEndpoint {

        @Override
        public RouterFunction<ServerResponse> endpoint() {
            return RouterFunctions.route().GET("greetings/-",
                request -> ServerResponse.ok().bodyValue("hello")).build();
        }
    }

    @Test
    void listConditionsAreAnsweredByIndices() {
        // Three users get server-chosen names through generateName and differ only in spec.phone.
        for (var phone : List.of("+8613800138000", "+8613800138001", "+447700900123")) {
            var user = new User();
            user.setMetadata(new Metadata());
            user.getMetadata().setGenerateName("user-");
            user.setSpec(new User.UserSpec());
            user.getSpec().setPhone(phone);
            client.create(user).block();
        }
        // The in condition matches two of the three phones, and notDeleting adds a second
        // condition that is joined to it with and.
        var options = ListOptions.builder()
            .andQuery(Queries.in("spec.phone", List.of("+8613800138001", "+447700900123")))
            .andQuery(ExtensionUtil.notDeleting())
            .build();
        // Sorting on spec.phone compares the strings, so the +44 number comes before the +86 one.
        var phones = client.listAll(User.class, options, Sort.by("spec.phone"))
            .map(user -> user.getSpec().getPhone()).collectList().block();
        assertThat(phones).containsExactly("+447700900123", "+8613800138001");

        // An equal condition on metadata.name with a name that does not exist gives an empty list,
        // not an error.
        var byName = client.listAll(User.class, ListOptions.builder()
                .fieldQuery(Queries.equal("metadata.name", "nobody")).build(), Sort.unsorted())
            .collectList().block();
        assertThat(byName).isEmpty();
        // A condition on spec.email makes listAll fail with IllegalArgumentException, which this
        // test takes to mean that no index answers that field.
        assertThatThrownBy(() -> client.listAll(User.class, ListOptions.builder()
            .andQuery(Queries.equal("spec.email", "x")).build(), Sort.unsorted()).blockLast())
            .isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void staleVersionsAndTakenNamesAreRefused() {
        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName("locked");
        // first and second are two separate copies of the same stored object, and both hold the
        // same version.
        var first = client.create(configMap).block();
        var second = client.fetch(ConfigMap.class, "locked").block();

        // Updating first raises the stored version, which leaves second stale.
        client.update(first).block();
        // Both update and delete check the caller's version, so the stale copy fails with
        // OptimisticLockingFailureException each time.
        assertThatThrownBy(() -> client.update(second).block())
            .isInstanceOf(OptimisticLockingFailureException.class);
        assertThatThrownBy(() -> client.delete(second).block())
            .isInstanceOf(OptimisticLockingFailureException.class);

        // A fresh object with the name locked, which the store already holds, is refused with
        // DuplicateNameException rather than written over the existing one.
        var again = new ConfigMap();
        again.setMetadata(new Metadata());
        again.getMetadata().setName("locked");
        assertThatThrownBy(() -> client.create(again).block())
            .isInstanceOf(DuplicateNameException.class);
    }
}
