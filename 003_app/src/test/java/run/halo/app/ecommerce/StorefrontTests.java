/*
 * Drives the storefront end to end over HTTP against an in-memory H2 database: the mini-program
 * product API, the logged-in user-centre API, theme-rendered shop pages, and a test page whose
 * template calls finders. One seed, shared by all tests, creates two categories, two tags and four
 * products through the console as the super admin. It keeps their ids in static fields. The one
 * test that changes the shop settings group resets it to an empty object in a finally block, so
 * later tests never run with the shop disabled.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.annotation.Bean;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerResponse;

import run.halo.app.TestSupport;
import run.halo.app.extension.ReactiveExtensionClient;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///storefront;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/storefront-tests",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
class StorefrontTests {

    static final String MP = "/apis/mp.api.ecommerce.halo.run/v1alpha1";
    static final String UC = "/apis/uc.api.ecommerce.halo.run/v1alpha1";

    // Static because JUnit builds a new instance for each test method, so the ids outlive a single
    // test; root still being 0 means nothing has been seeded yet.
    static long root, child, red, blue, redMug, bluePlate, draftMug, box;

    @Autowired
    WebTestClient webClient;

    @Autowired
    ReactiveExtensionClient client;

    // Adds a GET route for /test/finders that only renders the test/finders template, giving
    // templatesCallFinders a page whose HTML shows what the finders return.
    @TestConfiguration
    static class FinderPage {
        @Bean
        RouterFunction<ServerResponse> finderTestPage() {
            return RouterFunctions.route().GET("/test/finders",
                request -> ServerResponse.ok().render("test/finders")).build();
        }
    }

    @BeforeEach
    void seed() {
        // Seeding runs only before the first test, and later tests reuse the same rows, so no test
        // may delete or rename them.
        if (root != 0) {
            return;
        }
        var console = new ConsoleCatalogue(admin());
        root = console.post("/product-categories", Map.of("name", "Kitchen", "slug", "kitchen"));
        // Mugs is a child of Kitchen, and every categorised product goes into Mugs, so filtering
        // on Kitchen has to reach into its children.
        child = console.post("/product-categories",
            Map.of("name", "Mugs", "slug", "mugs", "parentId", root));
        red = console.post("/product-tags", Map.of("name", "Red", "slug", "red"));
        blue = console.post("/product-tags", Map.of("name", "Blue", "slug", "blue"));
        // The trailing numbers are variant prices, so Red mug spans 10 to 20 over two variants;
        // both the price filters and the includeVariants check rely on this.
        redMug = console.product("Red mug", "red-mug", "PHYSICAL", "PUBLISHED", child,
            List.of(red), "<p>Ceramic <b>mug</b></p>", 10, 20);
        // Blue plate has no slug, so /shop/product/{id} renders it in place instead of redirecting
        // to a slug path.
        bluePlate = console.product("Blue plate", null, "PHYSICAL", "PUBLISHED", child,
            List.of(blue), null, 50);
        draftMug = console.product("Draft mug", "draft-mug", "PHYSICAL", "DRAFT", child,
            List.of(red), null, 15);
        // Monthly box has no category, tags or prices, so it shows only in the unfiltered listing
        // and on its subscription page.
        box = console.product("Monthly box", "monthly-box", "SUBSCRIPTION", "PUBLISHED", null,
            List.of(), null);
    }

    @Test
    void miniProgramListsFiltersAndShowsPublishedProducts() {
        assertThat(mpTitles("")).containsExactlyInAnyOrder("Red mug", "Blue plate", "Monthly box");
        // Keyword matching ignores case; Draft mug also contains "mug", but drafts never appear in
        // lists.
        assertThat(mpTitles("keyword=MUG")).containsExactly("Red mug");
        // Kitchen holds no product directly; both matches sit in its child Mugs, so the category
        // filter takes in descendants.
        assertThat(mpTitles("categoryId=" + root)).containsExactlyInAnyOrder("Red mug", "Blue plate");
        // Price filters keep products whose price range overlaps the asked range.
        assertThat(mpTitles("minPrice=15")).containsExactlyInAnyOrder("Red mug", "Blue plate");
        // Tracing the ranges: Red mug (10..20) and Blue plate (50) both reach a minimum of 15,
        // only Red mug stays under a maximum of 15, and 21..49 falls between them; Monthly box has
        // no price and drops out of any price filter.
        assertThat(mpTitles("maxPrice=15")).containsExactly("Red mug");
        assertThat(mpTitles("minPrice=21&maxPrice=49")).isEmpty();
        // Tag slugs match any of them; an unknown slug alone matches nothing.
        assertThat(mpTitles("tag=red&tag=blue")).containsExactlyInAnyOrder("Red mug", "Blue plate");
        assertThat(mpTitles("tag=green")).isEmpty();
        // A non-numeric category id is a client error, not an empty result.
        webClient.get().uri(MP + "/products?categoryId=x").exchange().expectStatus().isBadRequest();

        // With no category given, the first group offers only the top-level category and the
        // second offers tag slugs as a multiple choice.
        webClient.get().uri(MP + "/products/filter-options").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$[0].key").isEqualTo("category")
            .jsonPath("$[0].options[*].value").isEqualTo(List.of(String.valueOf(root)))
            .jsonPath("$[1].key").isEqualTo("tag")
            .jsonPath("$[1].type").isEqualTo("multiple")
            .jsonPath("$[1].options[*].value").value(v -> assertThat((List<Object>) v)
                .containsExactlyInAnyOrder("red", "blue"));
        // Once a category is chosen, the first group switches to that category's subcategories.
        webClient.get().uri(MP + "/products/filter-options?categoryId=" + root).exchange()
            .expectBody()
            .jsonPath("$[0].key").isEqualTo("subCategory")
            .jsonPath("$[0].options[0].label").isEqualTo("Mugs");

        // The mini-program detail returns variants on request but never the content body.
        webClient.get().uri(MP + "/products/" + redMug + "?includeVariants=true").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.productVariants.length()").isEqualTo(2)
            .jsonPath("$.tags[0].slug").isEqualTo("red")
            .jsonPath("$.content").doesNotExist();
        webClient.get().uri(MP + "/products/" + draftMug).exchange().expectStatus().isNotFound();
    }

    @Test
    void userCentreShowsPublishedProductAndAllVariants() {
        var user = admin();
        // The user-centre read needs a login, and it returns the stored HTML unchanged when
        // content is requested.
        user.get().uri(UC + "/products/" + redMug + "?includeContent=true").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.title").isEqualTo("Red mug")
            .jsonPath("$.content").isEqualTo("<p>Ceramic <b>mug</b></p>");
        user.get().uri(UC + "/products/" + draftMug).exchange().expectStatus().isNotFound();
        // The draft product itself is not found, yet its variants endpoint still answers with its
        // price of 15.
        user.get().uri(UC + "/products/" + draftMug + "/variants").exchange()
            .expectStatus().isOk().expectBody().jsonPath("$[0].price").isEqualTo(15);
        // The same path without credentials is rejected with 401.
        webClient.get().uri(UC + "/products/" + redMug).exchange().expectStatus().isUnauthorized();
    }

    @Test
    void themePagesRenderRedirectAndCloseWithTheShop() {
        // /shop does nothing but redirect to the listing.
        webClient.get().uri("/shop").exchange().expectStatus().isFound()
            .expectHeader().location("/shop/products");
        assertThat(page("/shop/products?tag=red")).contains("Red mug").doesNotContain("Draft mug")
            .doesNotContain("Blue plate");
        // A category id of 0 is rejected with 400 on the page, just as a bad id is on the API.
        webClient.get().uri("/shop/products?categoryId=0").exchange().expectStatus().isBadRequest();
        // A product that has a slug is redirected from its id path to its slug path.
        webClient.get().uri("/shop/product/" + redMug).exchange().expectStatus().isFound()
            .expectHeader().location("/shop/products/red-mug");
        // Without related products, the fallback shows the same category's products.
        assertThat(page("/shop/product/" + bluePlate)).contains("<h1>Blue plate</h1>", "Red mug");
        // Red mug shows Blue plate through the same category fallback.
        assertThat(page("/shop/products/red-mug")).contains("<h1>Red mug</h1>", "Blue plate");
        assertThat(page("/shop/subscription/monthly-box")).contains("<h1>Monthly box</h1>");
        // Drafts and unknown handles are not found on any page.
        for (var path : List.of("/shop/subscription/red-mug", "/shop/product/" + draftMug,
            "/shop/products/draft-mug", "/shop/products/none")) {
            webClient.get().uri(path).exchange().expectStatus().isNotFound();
        }

        // With the fallback turned off, the red-mug page must no longer list the other product.
        shop("{\"relatedProductsFallbackEnabled\":false}");
        try {
            assertThat(page("/shop/products/red-mug")).doesNotContain("Blue plate");
            // Disabling the shop makes every shop path return 404, the /shop redirect included.
            shop("{\"enabled\":false}");
            for (var path : List.of("/shop", "/shop/products", "/shop/product/" + bluePlate,
                "/shop/products/red-mug", "/shop/subscription/monthly-box")) {
                webClient.get().uri(path).exchange().expectStatus().isNotFound();
            }
        } finally {
            // Seeding and settings are shared by the whole class, so the reset keeps the disabled
            // shop from leaking into later tests.
            shop("{}");
        }
    }

    @Test
    void templatesCallFinders() {
        // The test/finders template produces each expected fragment; the handle line shows the
        // product content HTML-escaped.
        var html = page("/test/finders");
        assertThat(html).contains("<p id=\"list\">2:Red mug,Blue plate</p>",
            // page below 1 is the first page; a size outside 1..999 is 10.
            "<p id=\"bounds\">1/10</p>",
            "<p id=\"handle\">Red mug:2:&lt;p&gt;Ceramic &lt;b&gt;mug&lt;/b&gt;&lt;/p&gt;</p>",
            // The tag finder caps the size at 1000 and pages from 1.
            "<p id=\"tags\">1000:2:");
    }

    /**
     * Writes the shop settings group.
     */
    private void shop(String json) {
        TestSupport.setting(client, "ecommerce", "shop", json);
    }

    private WebTestClient admin() {
        // Logs in with the super-admin password set in the test properties and returns a client
        // that calls as that admin.
        return TestSupport.as(webClient, "admin", "root-pass");
    }

    private List<String> mpTitles(String query) {
        // Requires a 200 and then collects the title of each entry in the items array; a body that
        // is not a JSON object gives an empty list rather than an exception.
        return webClient.get().uri(MP + "/products?" + query).exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody() instanceof Map<?, ?> body
            ? ((List<Map<String, Object>>) body.get("items")).stream()
                .map(item -> (String) item.get("title")).toList()
            : List.of();
    }

    private String page(String path) {
        // Fails unless the page answers 200, and returns the raw HTML for substring checks.
        return webClient.get().uri(path).exchange().expectStatus().isOk()
            .expectBody(String.class).returnResult().getResponseBody();
    }
}
