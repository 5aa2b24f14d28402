/*
 * Wraps a WebTestClient signed in as the admin so tests can create, replace and remove catalogue
 * records under the console API prefix, with each call asserting its expected status inline. The
 * generic post returns the id read from the created record, and product builds a full product body
 * and then creates it through that same post.
 */
package run.halo.app.ecommerce;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.test.web.reactive.server.WebTestClient;

/**
 * Builds catalogue data through the console routes; the client must sign in as the admin.
 */
public record ConsoleCatalogue(WebTestClient admin) {

    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    public long post(String path, Object body) {
        var created = admin.post().uri(CONSOLE + path).bodyValue(body).exchange()
            .expectStatus().is2xxSuccessful()
            .expectBody(Map.class).returnResult().getResponseBody();
        // Reads the new record's id from the response map and narrows any JSON number to long; a
        // body with no id ends in a NullPointerException here.
        return ((Number) created.get("id")).longValue();
    }

    public void put(String path, Object body) {
        admin.put().uri(CONSOLE + path).bodyValue(body).exchange().expectStatus().isOk();
    }

    public void delete(String path) {
        admin.delete().uri(CONSOLE + path).exchange().expectStatus().isNoContent();
    }

    /**
     * A product with one published variant per price (none for a subscription).
     */
    public long product(String title, String handle, String type, String status, Long categoryId,
        List<Long> tagIds, String content, Integer... prices) {
        var body = new HashMap<String, Object>();
        body.put("title", title);
        body.put("handle", handle);
        body.put("description", title + " description");
        body.put("productType", type);
        body.put("status", status);
        body.put("categoryId", categoryId);
        body.put("tagIds", tagIds);
        body.put("content", content);
        // Maps each price to one published variant, so prices 5 and 7 send two variants priced 5
        // and 7, and no prices send an empty variant list.
        body.put("productVariants", Arrays.stream(prices)
            .map(price -> Map.of("price", new BigDecimal(price), "status", "PUBLISHED"))
            .toList());
        return post("/products", body);
    }
}
