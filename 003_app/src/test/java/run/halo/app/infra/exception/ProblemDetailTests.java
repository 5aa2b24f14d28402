/*
 * Checks that errors from the extension REST routes come back as problem details with the
 * application/problem+json content type. A GET of a ConfigMap that does not exist yields 404 with
 * status, title, a detail naming the kind and name, and the request path as instance. A create
 * without metadata.name yields 400 with a detail naming the missing field. It runs against the
 * same H2 URL and work dir as ExtensionApiTests.
 */
package run.halo.app.infra.exception;

import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.MediaType;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.reactive.server.WebTestClient;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///extension-api;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/extension-api-tests"})
@AutoConfigureWebTestClient
@WithMockUser(roles = "super-role")
class ProblemDetailTests {

    @Autowired
    WebTestClient webClient;

    @Test
    void errorsOfRoutesAreProblemDetails() {
        webClient.get().uri("/api/v1alpha1/configmaps/missing").exchange()
            .expectStatus().isNotFound()
            .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .expectBody()
            .jsonPath("$.status").isEqualTo(404)
            .jsonPath("$.title").isEqualTo("Not Found")
            .jsonPath("$.detail").isEqualTo("ConfigMap missing not found")
            .jsonPath("$.instance").isEqualTo("/api/v1alpha1/configmaps/missing");

        // The empty metadata map leaves the name unset, and the CSRF token lets the POST get past
        // security to the validation step.
        webClient.mutateWith(csrf()).post().uri("/api/v1alpha1/configmaps")
            .bodyValue(Map.of("metadata", Map.of())).exchange()
            .expectStatus().isBadRequest()
            .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .expectBody()
            .jsonPath("$.detail").isEqualTo("ConfigMap metadata.name must not be blank");
    }
}
