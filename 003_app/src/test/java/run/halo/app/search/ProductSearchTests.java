/*
 * Runs the application twice over one temporary work directory and checks the public keyword
 * search for products. The first run creates products through ConsoleCatalogue as the admin,
 * changes their status or deletes them, and waits for the search results to follow. The second run
 * starts again on the same directory and checks that only the product left published is found,
 * with each field of its document. titles reads the title of each result document, and awaitTitles
 * retries that for up to ten seconds, since the results may lag behind a change.
 */
package run.halo.app.search;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.Application;
import run.halo.app.TestSupport;
import run.halo.app.ecommerce.ConsoleCatalogue;

/**
 * Product documents follow publishing, unpublishing and deleting, and are rebuilt from the
 * database when the program starts again.
 */
class ProductSearchTests {

    static final String SEARCH = "/apis/api.halo.run/v1alpha1/indices/-/search?keyword=";

    @Test
    void publishedProductsAreFoundAlsoAfterRestart(@TempDir Path workDir) {
        // Declared outside the first context so the second run can check the document id built
        // from it.
        long teapot;
        try (var context = start(workDir)) {
            var web = client(context);
            var console = new ConsoleCatalogue(TestSupport.as(web, "admin", "root-pass"));
            var mugs = console.post("/product-categories", Map.of("name", "Mugs", "slug", "mugs"));
            var red = console.post("/product-tags", Map.of("name", "Red", "slug", "red"));
            // The HTML content is indexed as text, which the GLAZE search below relies on.
            var mug = console.product("Glazed mug", null, "PHYSICAL", "PUBLISHED", null, List.of(),
                "<p>Stoneware <b>glaze</b></p>", 10);
            var cup = console.product("Plain cup", null, "PHYSICAL", "PUBLISHED", null, List.of(),
                null, 5);
            // Created as a draft in a category with one tag; a draft must not be found yet.
            teapot = console.product("Secret teapot", "teapot", "PHYSICAL", "DRAFT", mugs,
                List.of(red), "<p>Cast <i>iron</i></p>", 30);
            // The keyword is upper case while the content has lower-case glaze inside a b tag, so
            // matching ignores case and markup.
            awaitTitles(web, "GLAZE", "Glazed mug");
            awaitTitles(web, "cup", "Plain cup");
            assertThat(titles(web, "teapot")).isEmpty();

            console.put("/products/" + teapot + "/status", Map.of("status", "PUBLISHED"));
            awaitTitles(web, "teapot", "Secret teapot");
            console.put("/products/" + cup + "/status", Map.of("status", "DRAFT"));
            // Without expected titles, the wait passes once the search comes back empty, here
            // after the cup went back to draft.
            awaitTitles(web, "cup");
            console.delete("/products/" + mug);
            awaitTitles(web, "glaze");
        }
        try (var context = start(workDir)) {
            var web = client(context);
            // The content text was inside an i tag, so this match and the stored content Cast iron
            // show the tags are stripped.
            web.get().uri(SEARCH + "iron").exchange().expectStatus().isOk().expectBody()
                .jsonPath("$.length()").isEqualTo(1)
                .jsonPath("$[0].id").isEqualTo("product.ecommerce.halo.run-" + teapot)
                .jsonPath("$[0].metadataName").isEqualTo(String.valueOf(teapot))
                .jsonPath("$[0].type").isEqualTo("product.ecommerce.halo.run")
                .jsonPath("$[0].description").isEqualTo("Secret teapot description")
                .jsonPath("$[0].content").isEqualTo("Cast iron")
                .jsonPath("$[0].categories").isEqualTo(List.of("mugs"))
                .jsonPath("$[0].tags").isEqualTo(List.of("red"))
                .jsonPath("$[0].ownerName").isEqualTo("system")
                .jsonPath("$[0].permalink").isEqualTo("/shop/products/teapot")
                .jsonPath("$[0].annotations.minPrice").isEqualTo("30.00")
                .jsonPath("$[0].creationTimestamp").exists();
            assertThat(titles(web, "cup")).isEmpty();
            assertThat(titles(web, "glaze")).isEmpty();
            // A blank keyword returns no documents.
            assertThat(titles(web, " ")).isEmpty();
        }
    }

    private static ConfigurableApplicationContext start(Path workDir) {
        // Starts the application with a fresh server port and a fixed super-admin password; the
        // caller closes it through try-with-resources.
        return new SpringApplicationBuilder(Application.class).run("--server.port=0",
            "--halo.work-dir=" + workDir,
            "--halo.security.initializer.super-admin-password=root-pass");
    }

    private static WebTestClient client(ConfigurableApplicationContext context) {
        // Builds a client against the real port, read from local.server.port after startup,
        // because this test has no Spring test context.
        return WebTestClient.bindToServer()
            .baseUrl("http://localhost:" + context.getEnvironment().getProperty("local.server.port"))
            .build();
    }

    private static void awaitTitles(WebTestClient web, String keyword, String... expected) {
        await().atMost(Duration.ofSeconds(10))
            .untilAsserted(() -> assertThat(titles(web, keyword)).containsExactly(expected));
    }

    private static List<Object> titles(WebTestClient web, String keyword) {
        // Reads each result as a map and collects its title, keeping the result order for
        // containsExactly.
        return web.get().uri(SEARCH + keyword).exchange().expectStatus().isOk()
            .expectBody(List.class).returnResult().getResponseBody().stream()
            .map(document -> ((Map<?, ?>) document).get("title")).toList();
    }
}
