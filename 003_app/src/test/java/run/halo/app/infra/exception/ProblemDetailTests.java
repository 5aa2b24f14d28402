package run.halo.app.infra.exception;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.mock.http.server.reactive.MockServerHttpRequest;
import org.springframework.mock.web.server.MockServerWebExchange;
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

        webClient.mutateWith(csrf()).post().uri("/api/v1alpha1/configmaps")
            .bodyValue(Map.of("metadata", Map.of())).exchange()
            .expectStatus().isBadRequest()
            .expectHeader().contentType(MediaType.APPLICATION_PROBLEM_JSON)
            .expectBody()
            .jsonPath("$.detail").isEqualTo("ConfigMap metadata.name must not be blank");
    }

    @Test
    void detailComesFromTheBundleInTheRequestLocale() {
        var messages = new StaticMessageSource();
        messages.addMessage("problemDetail.product.notFound", Locale.ENGLISH,
            "Product {0} is gone");
        messages.addMessage("problemDetail.product.notFound", Locale.CHINESE, "商品 {0} 不存在");
        messages.addMessage("problemDetail.run.halo.app.infra.exception.NotFoundException",
            Locale.ENGLISH, "Missing: {0}");
        var chinese = MockServerWebExchange.from(MockServerHttpRequest.get("/products/p1")
            .header("Accept-Language", "zh"));
        var english = MockServerWebExchange.from(MockServerHttpRequest.get("/products/p1")
            .header("Accept-Language", "en"));

        // A detail code given by the thrower wins over its reason.
        var coded = new NotFoundException("problemDetail.product.notFound", new Object[] {"p1"},
            "Product not found");
        assertThat(Exceptions.createErrorResponse(coded, HttpStatus.BAD_REQUEST, chinese,
            messages).getBody().getDetail()).isEqualTo("商品 p1 不存在");
        // The class's own code gets the reason as its argument.
        assertThat(Exceptions.createErrorResponse(new NotFoundException("No p1"),
            HttpStatus.BAD_REQUEST, english, messages).getBody().getDetail())
            .isEqualTo("Missing: No p1");
        // Anything else takes the given status and keeps its message.
        var other = Exceptions.createErrorResponse(new IllegalStateException("broken"),
            HttpStatus.BAD_REQUEST, english, messages);
        assertThat(other.getStatusCode()).isEqualTo(HttpStatus.BAD_REQUEST);
        assertThat(other.getBody().getDetail()).isEqualTo("broken");
    }
}
