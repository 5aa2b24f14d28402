/*
 * Integration tests of the console ecommerce API, run through `WebTestClient` against an in-memory
 * H2 database that `DB_CLOSE_DELAY=-1` keeps for the whole context. Request bodies are built as
 * maps by `product`, `variant`, `category`, `tag` and `with`, then sent through `call`, `send` or
 * `fails`. Responses are read with JsonPath. Product update and delete events are checked through
 * the recording `Events` bean, which is cleared before each test. Rows from other tests stay in
 * the database, so names, slugs and keywords are made unique with `SEQ`. `fails` compares each
 * error detail with the message resolved for the same code and arguments.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.security.test.web.reactive.server.SecurityMockServerConfigurers.csrf;

import com.jayway.jsonpath.JsonPath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.assertj.core.api.InstanceOfAssertFactories;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.TestConfiguration;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.event.EventListener;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///catalogue-console;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/catalogue-console-tests"})
@AutoConfigureWebTestClient
@WithMockUser(roles = "super-role")
class CatalogueConsoleTests {

    // Console API prefix. `call` puts it in front of every path the tests pass.
    static final String C = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    // Static and shared by all tests, so titles, slugs, handles and search tokens never repeat
    // across tests that write to the same database.
    static final AtomicInteger SEQ = new AtomicInteger();

    @Autowired
    WebTestClient webClient;

    @Autowired
    MessageSource messageSource;

    // Singleton from `EventsConfig` that keeps every product event published during the run.
    @Autowired
    Events events;

    // Used only by `templateValues`, to read a table the API does not expose.
    @Autowired
    DatabaseClient databaseClient;

    // Without this, `events.updated()` and `events.deleted()` would also contain ids from earlier
    // tests. Some tests clear again after setup requests that publish events of their own.
    @BeforeEach
    void clearEvents() {
        events.list.clear();
    }

    @Test
    void createsGetsAndListsProducts() {
        var parent = category(null);
        var child = category(id(parent));
        var tag = tag();
        var otherTag = tag();
        // The token is placed in both products' descriptions, so `keyword=token` narrows the
        // shared table down to these two products.
        var token = "tok" + SEQ.incrementAndGet();
        // Three variants priced 20, 10 and 5, the last one with no status. The first variant
        // carries a spec value, and the image list starts with a blank entry.
        var created = send(HttpMethod.POST, "/products", product("PHYSICAL", "PUBLISHED",
            id(child), List.of(with(variant(null, 20, "PUBLISHED"), "specValues",
                    List.of(Map.of("specId", "c", "value", "Red"))),
                variant(null, 10, "PUBLISHED"), variant(null, 5, null)),
            Map.of("description", "Soft " + token.toUpperCase(), "tagIds", List.of(id(tag)),
                "content", "<p>long</p>", "images", List.of(" ", "a.png", "b.png"),
                "specDefinition", List.of(Map.of("name", "Color", "usedForSku", true,
                    "defaultValue", " Red", "values", List.of(Map.of("value", "Red")))))),
            HttpStatus.CREATED);
        // The blank image is expected to be dropped, and the first remaining image becomes the
        // cover. The price range is 10 to 20, so the 5 of the variant that defaulted to DRAFT is
        // left out.
        assertThat(created).containsEntry("coverImageUrl", "a.png")
            .containsEntry("images", List.of("a.png", "b.png"))
            .containsEntry("content", "<p>long</p>")
            .containsEntry("minPrice", 10.0).containsEntry("maxPrice", 20.0);
        assertThat(path(created, "tags[0].id")).isEqualTo(id(tag).intValue());
        // The default value " Red" is expected to come back trimmed.
        assertThat(path(created, "specDefinition[0].defaultValue")).isEqualTo("Red");
        assertThat(path(created, "productVariants[2].status")).isEqualTo("DRAFT");
        assertThat(path(created, "productVariants[0].specValues[0].value")).isEqualTo("Red");
        // Creating a product publishes exactly one update event, carrying its id.
        assertThat(events.updated()).containsExactly(id(created));

        var draft = send(HttpMethod.POST, "/products", product("VIRTUAL", "DRAFT", null,
            List.of(), Map.of("description", token, "tagIds", List.of(id(otherTag)))),
            HttpStatus.CREATED);
        assertThat(send(HttpMethod.GET, "/products/" + id(created), null, HttpStatus.OK))
            .containsEntry("title", created.get("title"));

        // `created` holds the token only in upper case, so keyword matching is expected to ignore
        // case. With no sort given, the later product is expected first.
        var list = "/products?keyword=" + token;
        assertThat(ids(list)).containsExactly(id(draft), id(created));
        assertThat(ids(list + "&categoryId=" + id(parent))).containsExactly(id(created));
        assertThat(ids(list + "&statuses=DRAFT")).containsExactly(id(draft));
        // Repeated `types` parameters are expected to match any of the listed types.
        assertThat(ids(list + "&types=PHYSICAL&types=EXTERNAL")).containsExactly(id(created));
        assertThat(ids(list + "&tagIds=" + id(otherTag))).containsExactly(id(draft));
        // An unknown tag id filters to an empty page rather than failing.
        assertThat(ids(list + "&tagIds=999999")).isEmpty();
        // Page numbers look 1-based. With size 1 sorted by ascending id, page 2 holds the second,
        // later-created product.
        var page = send(HttpMethod.GET, list + "&size=1&page=2&sort=id,asc", null, HttpStatus.OK);
        assertThat(page).containsEntry("totalElements", 2);
        assertThat(path(page, "content[0].id")).isEqualTo(id(draft).intValue());
    }

    @Test
    void updatesProductsWhollyAndInParts() {
        var tag = tag();
        var otherTag = tag();
        var category = category(null);
        var handle = "h-" + SEQ.incrementAndGet();
        // Two published variants priced 10 and 30. `body` is reused and modified below for the
        // full update.
        var body = product("PHYSICAL", "DRAFT", null,
            List.of(variant(null, 10, "PUBLISHED"), variant(null, 30, "PUBLISHED")),
            Map.of("handle", handle, "tagIds", List.of(id(tag))));
        var created = send(HttpMethod.POST, "/products", body, HttpStatus.CREATED);
        var id = id(created);
        var variantA = path(created, "productVariants[0].id");
        var variantB = path(created, "productVariants[1].id");

        // The full update leaves out `handle` and `tagIds`. It keeps variant A at a new price of
        // 15, drops B, and adds a new variant priced 40.
        body.put("title", "Renamed");
        body.remove("handle");
        body.remove("tagIds");
        body.put("productVariants",
            List.of(variant(variantA, 15, "PUBLISHED"), variant(null, 40, "PUBLISHED")));
        var updated = send(HttpMethod.PUT, "/products/" + id, body, HttpStatus.OK);
        // Fields left out keep their stored values. The new range, 15 to 40, comes from A and the
        // new variant only.
        assertThat(updated).containsEntry("title", "Renamed").containsEntry("handle", handle)
            .containsEntry("minPrice", 15.0).containsEntry("maxPrice", 40.0);
        assertThat(updated.get("updatedAt")).isNotEqualTo(created.get("updatedAt"));
        // A variant left out of the request is expected to be archived and still listed, not
        // deleted.
        assertThat(variantStatuses(updated)).containsEntry(variantB, "ARCHIVED");
        assertThat(path(updated, "tags[0].id")).isEqualTo(id(tag).intValue());
        // The new variant is expected third, after A and the archived B.
        var variantC = path(updated, "productVariants[2].id");

        // A partial update of title and category leaves the handle as it was.
        var basic = send(HttpMethod.PUT, "/products/" + id + "/basic-info",
            Map.of("title", "Basic", "categoryId", id(category)), HttpStatus.OK);
        assertThat(basic).containsEntry("title", "Basic").containsEntry("handle", handle)
            .containsEntry("categoryId", id(category).intValue());
        // The tag endpoint replaces the whole tag set instead of adding to it.
        var tagged = send(HttpMethod.PUT, "/products/" + id + "/tags",
            Map.of("tagIds", List.of(id(otherTag))), HttpStatus.OK);
        assertThat(path(tagged, "tags[*].id")).isEqualTo(List.of(id(otherTag).intValue()));
        var content = send(HttpMethod.PUT, "/products/" + id + "/content",
            Map.of("content", " ", "images", List.of("x.png")), HttpStatus.OK);
        // Blank content is expected to be stored as null. A new image list also replaces the
        // cover.
        assertThat(content).containsEntry("content", null).containsEntry("coverImageUrl", "x.png");
        // Only C is sent, at 50, so A is archived and the range collapses to 50 to 50.
        var specs = send(HttpMethod.PUT, "/products/" + id + "/specifications",
            Map.of("specDefinition", List.of(Map.of("name", "Size", "usedForSku", true,
                    "values", List.of(Map.of("value", "L")))),
                "productVariants", List.of(variant(variantC, 50, "PUBLISHED"))), HttpStatus.OK);
        assertThat(specs).containsEntry("minPrice", 50.0).containsEntry("maxPrice", 50.0);
        assertThat(variantStatuses(specs)).containsEntry(variantA, "ARCHIVED");
        assertThat(send(HttpMethod.PUT, "/products/" + id + "/status",
            Map.of("status", "PUBLISHED"), HttpStatus.OK)).containsEntry("status", "PUBLISHED");
        // Seven update events, from create, full update, basic info, tags, content, specifications
        // and status, all for this one product.
        assertThat(events.updated()).containsOnly(id).hasSize(7);

        var external = id(send(HttpMethod.POST, "/products",
            product("EXTERNAL", "DRAFT", null, null, Map.of()), HttpStatus.CREATED));
        assertThat(send(HttpMethod.PUT, "/products/" + external + "/external-link",
            Map.of("externalLinkUrl", "https://example.com/p", "externalLinkButtonText", "Buy"),
            HttpStatus.OK)).containsEntry("externalLinkUrl", "https://example.com/p")
            .containsEntry("externalLinkButtonText", "Buy");
    }

    @Test
    void relatesProductsOneWayAndBothWays() {
        var product = id(send(HttpMethod.POST, "/products",
            product("PHYSICAL", "DRAFT", null, null, Map.of()), HttpStatus.CREATED));
        var first = id(send(HttpMethod.POST, "/products",
            product("PHYSICAL", "DRAFT", null, null, Map.of()), HttpStatus.CREATED));
        var second = id(send(HttpMethod.POST, "/products",
            product("PHYSICAL", "DRAFT", null, null, Map.of()), HttpStatus.CREATED));
        // Clears the three creation events so the checks below count only relation updates.
        events.list.clear();
        var related = "/products/" + product + "/related-products";

        // The duplicated id collapses to one. Without `bidirectional`, only `product` changes and
        // only it gets an event.
        assertThat(send(HttpMethod.PUT, related,
            Map.of("productIds", List.of(first, first)), HttpStatus.OK))
            .containsEntry("relatedProductIds", List.of(first.intValue()));
        assertThat(relatedOf(first)).isNull();
        assertThat(events.updated()).containsExactly(product);

        events.list.clear();
        // With `bidirectional`, `product` is added to `second`'s list, and both products publish
        // events, in the order `product` then `second`.
        send(HttpMethod.PUT, related,
            Map.of("productIds", List.of(second), "bidirectional", true), HttpStatus.OK);
        assertThat(relatedOf(second)).isEqualTo(List.of(product.intValue()));
        assertThat(events.updated()).containsExactly(product, second);

        // An empty bidirectional list also removes the back reference from `second`.
        send(HttpMethod.PUT, related,
            Map.of("productIds", List.of(), "bidirectional", true), HttpStatus.OK);
        assertThat(relatedOf(product)).isEqualTo(List.of());
        assertThat(relatedOf(second)).isEqualTo(List.of());
    }

    @Test
    void deletesProductWithItsParts() {
        var tag = tag();
        var id = id(send(HttpMethod.POST, "/products", product("PHYSICAL", "PUBLISHED", null,
            List.of(variant(null, 1, "PUBLISHED")), Map.of("tagIds", List.of(id(tag)),
                "content", "c", "images", List.of("a.png"))), HttpStatus.CREATED));

        // Delete answers 204. The tag's count dropping back to 0 shows that the tag link was
        // removed along with the product.
        call(HttpMethod.DELETE, "/products/" + id, null).expectStatus().isNoContent();
        assertThat(send(HttpMethod.GET, "/product-tags/" + id(tag), null, HttpStatus.OK))
            .containsEntry("productCount", 0);
        assertThat(events.deleted()).containsExactly(id);
        // A second delete of the same id gives 404.
        fails(HttpMethod.DELETE, "/products/" + id, null, HttpStatus.NOT_FOUND,
            "problemDetail.ecommerce.product.notFound");
    }

    @Test
    void changesStatusAndDeletesInBulk() {
        var tag = tag();
        var product = id(send(HttpMethod.POST, "/products", product("PHYSICAL", "DRAFT", null,
            null, Map.of("tagIds", List.of(id(tag)))), HttpStatus.CREATED));
        var external = id(send(HttpMethod.POST, "/products",
            product("EXTERNAL", "DRAFT", null, null, Map.of()), HttpStatus.CREATED));
        events.list.clear();

        // The request contains the same product twice and an unknown id 999999 next to a valid
        // external product.
        var result = send(HttpMethod.PUT, "/products/-/bulk-status",
            Map.of("ids", List.of(product, external, 999999, product), "status", "PUBLISHED"),
            HttpStatus.OK);
        // The duplicate succeeds once. Each failure reports the message code itself as the reason,
        // in request order. The external product cannot be published without a link.
        assertThat(result).containsEntry("succeeded", List.of(product.intValue()))
            .containsEntry("failed", List.of(
                Map.of("id", external.intValue(),
                    "reason", "problemDetail.ecommerce.product.externalLinkUrlRequired"),
                Map.of("id", 999999, "reason", "problemDetail.ecommerce.product.notFound")));
        assertThat(send(HttpMethod.GET, "/products/" + product, null, HttpStatus.OK))
            .containsEntry("status", "PUBLISHED");
        // Only one event is published, although the product appears twice in the request.
        assertThat(events.updated()).containsExactly(product);

        // The unknown id is left out of `succeeded`. `failed` is not asserted here.
        result = send(HttpMethod.DELETE, "/products/-/bulk",
            Map.of("ids", List.of(product, 999999)), HttpStatus.OK);
        assertThat(result).containsEntry("succeeded", List.of(product.intValue()));
        assertThat(events.deleted()).containsExactly(product);
        assertThat(send(HttpMethod.GET, "/product-tags/" + id(tag), null, HttpStatus.OK))
            .containsEntry("productCount", 0);
        // An empty `ids` list is rejected before any work is done.
        call(HttpMethod.PUT, "/products/-/bulk-status", Map.of("ids", List.of(), "status",
            "DRAFT")).expectStatus().isBadRequest();
    }

    @Test
    void managesCategories() {
        var first = category(null);
        var second = category(null);
        // Each new root category is expected to sort one place after the previous one.
        assertThat(second.get("sortOrder")).isEqualTo((Integer) first.get("sortOrder") + 1);
        var child = category(id(first));
        var sibling = category(id(first));
        // The second child under `first` gets 1, after the first child's 0.
        assertThat(sibling).containsEntry("sortOrder", 1);

        // The slug is sent unchanged so that only the name and parent change. As the only child of
        // `second`, the moved category restarts at 0.
        var request = Map.of("name", "Moved", "slug", child.get("slug"), "parentId", id(second));
        assertThat(send(HttpMethod.PUT, "/product-categories/" + id(child), request,
            HttpStatus.OK)).containsEntry("name", "Moved").containsEntry("sortOrder", 0);
        assertThat(send(HttpMethod.GET, "/product-categories/" + id(child), null,
            HttpStatus.OK)).containsEntry("parentId", id(second).intValue());

        // The position endpoint answers with the whole tree. `beforeId` places `child` directly
        // ahead of `sibling`.
        var tree = call(HttpMethod.PUT, "/product-categories/" + id(child) + "/position",
            Map.of("parentId", id(first), "beforeId", id(sibling))).expectStatus().isOk()
            .expectBody(List.class).returnResult().getResponseBody();
        assertThat(childrenOf(tree, id(first))).containsExactly(id(child), id(sibling));
        assertThat(childrenOf(webClient.get().uri(C + "/product-categories?tree=true")
            .exchange().expectBody(List.class).returnResult().getResponseBody(), id(first)))
            .containsExactly(id(child), id(sibling));
        // The flat list is wrapped under a key because `path` always reads from a map root.
        // `contains` is used instead of exact matching because other tests' categories are present
        // too.
        assertThat(path(Map.of("all", webClient.get().uri(C + "/product-categories").exchange()
            .expectBody(List.class).returnResult().getResponseBody()), "all[*].id"))
            .asInstanceOf(InstanceOfAssertFactories.LIST)
            .contains(id(child).intValue(), id(second).intValue());

        send(HttpMethod.POST, "/products",
            product("PHYSICAL", "DRAFT", id(sibling), null, Map.of()), HttpStatus.CREATED);
        // `first` still has children, so the delete fails with a different code than a category
        // that holds products.
        fails(HttpMethod.DELETE, "/product-categories/" + id(first), null, HttpStatus.CONFLICT,
            "problemDetail.run.halo.app.ecommerce.exception.CategoryHasChildrenException");
        fails(HttpMethod.DELETE, "/product-categories/" + id(sibling), null, HttpStatus.CONFLICT,
            "problemDetail.run.halo.app.ecommerce.exception.DeleteConstraintException");
        call(HttpMethod.DELETE, "/product-categories/" + id(second), null).expectStatus()
            .isNoContent();
        call(HttpMethod.GET, "/product-categories/" + id(second), null).expectStatus()
            .isNotFound();
    }

    @Test
    void managesTags() {
        var n = SEQ.incrementAndGet();
        var tag = send(HttpMethod.POST, "/product-tags",
            Map.of("name", "Sale " + n, "slug", "sale-" + n), HttpStatus.OK);
        // A name that differs only in case and surrounding spaces returns the existing tag with
        // its id, instead of creating a second tag or failing.
        assertThat(send(HttpMethod.POST, "/product-tags",
            Map.of("name", " SALE " + n + " ", "slug", "other-" + n), HttpStatus.OK))
            .containsEntry("id", tag.get("id"));
        // Renaming keeps the slug when none is sent.
        assertThat(send(HttpMethod.PUT, "/product-tags/" + id(tag),
            Map.of("name", "Deal " + n), HttpStatus.OK))
            .containsEntry("name", "Deal " + n).containsEntry("slug", "sale-" + n);
        var product = id(send(HttpMethod.POST, "/products", product("PHYSICAL", "PUBLISHED",
            null, null, Map.of("tagIds", List.of(id(tag)))), HttpStatus.CREATED));

        // The keyword "SALE-n" is expected to match the lower-case slug. `used` keeps only tags
        // attached to at least one product.
        var used = send(HttpMethod.GET, "/product-tags?usage=used&keyword=SALE-" + n, null,
            HttpStatus.OK);
        assertThat(path(used, "content[0].productCount")).isEqualTo(1);
        assertThat(path(used, "content[0].publishedProductCount")).isEqualTo(1);
        // The usage value is accepted in upper case. The tag is in use, so `UNUSED` finds nothing
        // even though the name matches.
        assertThat(send(HttpMethod.GET, "/product-tags?usage=UNUSED&keyword=deal " + n, null,
            HttpStatus.OK)).containsEntry("totalElements", 0);

        events.list.clear();
        // Deleting a tag publishes an update event for each product it was attached to, and takes
        // the tag off that product.
        call(HttpMethod.DELETE, "/product-tags/" + id(tag), null).expectStatus().isNoContent();
        assertThat(events.updated()).containsExactly(product);
        assertThat(send(HttpMethod.GET, "/products/" + product, null, HttpStatus.OK))
            .containsEntry("tags", List.of());
        fails(HttpMethod.GET, "/product-tags/" + id(tag), null, HttpStatus.NOT_FOUND,
            "problemDetail.ecommerce.tag.notFound", id(tag));
    }

    @Test
    void rejectsInvalidProductRequests() {
        var title = "Invalid " + SEQ.incrementAndGet();
        var body = product("PHYSICAL", "DRAFT", null, null, Map.of("title", title));
        // A handle starting with a dash is rejected. Only the status is checked, not the detail.
        call(HttpMethod.POST, "/products", with(body, "handle", "-bad")).expectStatus()
            .isBadRequest();
        fails(HttpMethod.POST, "/products", with(body, "title", " "), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.titleRequired");
        fails(HttpMethod.POST, "/products", with(body, "status", null), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.statusRequired");
        fails(HttpMethod.POST, "/products", with(body, "categoryId", 0),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.categoryIdMustBePositive");
        fails(HttpMethod.POST, "/products", with(body, "categoryId", 999999),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.categoryNotFound");
        fails(HttpMethod.POST, "/products", with(with(body, "productType", "EXTERNAL"),
                "productVariants", List.of(variant(null, 1, null))), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.externalProductShouldNotHaveSKUs");
        fails(HttpMethod.POST, "/products", with(body, "productVariants",
                List.of(variant(null, null, null))), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.variantPriceRequired");
        // 501 variants with only the first one archived. Creating them succeeds, so the 500 limit
        // counts only the variants that are not archived.
        var many = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 501; i++) {
            many.add(variant(null, 1, i == 0 ? "ARCHIVED" : null));
        }
        send(HttpMethod.POST, "/products", with(with(body, "title", title + " ok"),
            "productVariants", many.subList(0, 501)), HttpStatus.CREATED);
        // The 502nd variant brings the non-archived count to 501 and trips the limit, which is
        // reported as 500.
        many.add(variant(null, 1, null));
        fails(HttpMethod.POST, "/products", with(body, "productVariants", many),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.tooManyVariants", 500);
        fails(HttpMethod.POST, "/products", with(body, "tagIds", List.of(id(tag()), 999999)),
            HttpStatus.NOT_FOUND, "problemDetail.ecommerce.tag.notFound", 999999);
        // Ids 1 to 51 are one more than the limit. The expected error is the count error with 50,
        // not a not-found error.
        var fiftyOne = new ArrayList<Long>();
        for (long i = 1; i <= 51; i++) {
            fiftyOne.add(i);
        }
        fails(HttpMethod.POST, "/products", with(body, "tagIds", fiftyOne),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.tag.tooMany", 50);
        // Spaces become `+` in the query. Only the one accepted product carries this title, so
        // none of the rejected requests left a row behind.
        assertThat(ids("/products?keyword=" + title.replace(' ', '+'))).hasSize(1);

        // An INQUIRY variant needs no price and is stored with price 0.0.
        var inquiry = variant(null, null, null);
        inquiry.put("pricingType", "INQUIRY");
        assertThat(path(send(HttpMethod.POST, "/products", with(body, "productVariants",
            List.of(inquiry)), HttpStatus.CREATED), "productVariants[0].price")).isEqualTo(0.0);

        fails(HttpMethod.PUT, "/products/abc/status", Map.of("status", "DRAFT"),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.invalidId");
        // With no body at all, the framework's own detail message is returned instead of a coded
        // one.
        call(HttpMethod.PUT, "/products/1/status", null).expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("Request body is required");
        fails(HttpMethod.PUT, "/products/999999/status", Map.of("status", "DRAFT"),
            HttpStatus.NOT_FOUND, "problemDetail.ecommerce.product.notFound");
        fails(HttpMethod.PUT, "/products/999999", body, HttpStatus.NOT_FOUND,
            "problemDetail.ecommerce.product.notFound");
    }

    @Test
    void syncsVariantsAndSpecificationsByTheRules() {
        var body = product("PHYSICAL", "DRAFT", null, List.of(variant(null, 1, "PUBLISHED")),
            Map.of());
        var product = send(HttpMethod.POST, "/products", body, HttpStatus.CREATED);
        var id = id(product);
        var own = path(product, "productVariants[0].id");
        // The same body makes a second product, whose variant id counts as foreign to `id`.
        var foreign = path(send(HttpMethod.POST, "/products", body, HttpStatus.CREATED),
            "productVariants[0].id");
        var specs = "/products/" + id + "/specifications";

        fails(HttpMethod.PUT, specs, Map.of("productVariants", List.of(variant(foreign, 2, null))),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.variantNotBelongToProduct",
            foreign, id);
        var fabric = "Fabric " + SEQ.incrementAndGet();
        var fabricSpec = List.of(Map.of("name", fabric, "usedForSku", false,
            "values", List.of(Map.of("value", "Wool"))));
        // The same variant id sent twice is rejected.
        fails(HttpMethod.PUT, specs, Map.of("specDefinition", fabricSpec, "productVariants",
                List.of(variant(own, 2, null), variant(own, 3, null))), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.duplicatedVariantId", own);
        // The spec template row is written only when the whole request succeeds, so the rejected
        // call above left none.
        assertThat(templateValues(fabric)).isNull();
        send(HttpMethod.PUT, specs, Map.of("specDefinition", fabricSpec, "productVariants",
            List.of(variant(own, 1, "PUBLISHED"))), HttpStatus.OK);
        // The template row keeps the spec's values as a JSON array.
        assertThat(templateValues(fabric)).isEqualTo("[\"Wool\"]");
        assertThat(send(HttpMethod.GET, "/products/" + id, null, HttpStatus.OK))
            .containsEntry("minPrice", 1.0)
            .extracting(p -> variantStatuses(p)).isEqualTo(Map.of(own, "PUBLISHED"));

        // Changing the product type through the full update is rejected with a fixed detail text.
        call(HttpMethod.PUT, "/products/" + id, with(body, "productType", "VIRTUAL"))
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("Product type cannot be changed");
        // "Red" and " Red" count as duplicates once trimmed.
        var duplicate = Map.of("name", "Color", "usedForSku", true,
            "values", List.of(Map.of("value", "Red"), Map.of("value", " Red")));
        call(HttpMethod.PUT, specs, Map.of("specDefinition", List.of(duplicate)))
            .expectStatus().isBadRequest().expectBody().jsonPath("$.detail")
            .isEqualTo("Duplicate values in attribute Color");
        // A default value that is not among the listed values is rejected.
        var badDefault = Map.of("name", "Color", "usedForSku", true, "defaultValue", "Blue",
            "values", List.of(Map.of("value", "Red")));
        call(HttpMethod.PUT, specs, Map.of("specDefinition", List.of(badDefault)))
            .expectStatus().isBadRequest();

        var subscription = send(HttpMethod.POST, "/products", product("SUBSCRIPTION", "DRAFT",
            null, List.of(variant(null, 1, null)), Map.of()), HttpStatus.CREATED);
        // SUBSCRIPTION products drop the variants sent on create, and their specifications
        // endpoint rejects requests.
        assertThat(subscription).containsEntry("productVariants", List.of());
        call(HttpMethod.PUT, "/products/" + id(subscription) + "/specifications",
            Map.of("productVariants", List.of())).expectStatus().isBadRequest();
    }

    @Test
    void keepsHandlesUnique() {
        var handle = "shoe-" + SEQ.incrementAndGet();
        var body = product("PHYSICAL", "DRAFT", null, null, Map.of("handle", handle));
        var id = id(send(HttpMethod.POST, "/products", body, HttpStatus.CREATED));
        // Creating with a handle that is already taken fails, and the handle is passed as the
        // message argument.
        fails(HttpMethod.POST, "/products", body, HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.handleAlreadyExists", handle);
        // A product may keep its own handle on update without hitting the uniqueness check.
        send(HttpMethod.PUT, "/products/" + id, body, HttpStatus.OK);
        var other = id(send(HttpMethod.POST, "/products", with(body, "handle", "靴-" + handle),
            HttpStatus.CREATED));
        // The non-ASCII handle is expected in the permalink percent-encoded as UTF-8 bytes.
        assertThat(send(HttpMethod.GET, "/products/" + other, null, HttpStatus.OK))
            .containsEntry("permalink", "/shop/products/%E9%9D%B4-" + handle);
        fails(HttpMethod.PUT, "/products/" + other + "/basic-info",
            Map.of("title", "T", "handle", handle), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.handleAlreadyExists", handle);
    }

    @Test
    void enforcesExternalLinkRules() {
        var body = product("EXTERNAL", "PUBLISHED", null, null, Map.of());
        fails(HttpMethod.POST, "/products", body, HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.externalLinkUrlRequired");
        // A non-HTTP scheme fails with the same code, even for a draft.
        fails(HttpMethod.POST, "/products", with(with(body, "status", "DRAFT"),
                "externalLinkUrl", "ftp://example.com"), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.externalLinkUrlRequired");
        var id = id(send(HttpMethod.POST, "/products", with(body, "status", "DRAFT"),
            HttpStatus.CREATED));
        fails(HttpMethod.PUT, "/products/" + id + "/status", Map.of("status", "PUBLISHED"),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.externalLinkUrlRequired");
        send(HttpMethod.PUT, "/products/" + id + "/external-link",
            Map.of("externalLinkUrl", "http://example.com"), HttpStatus.OK);
        send(HttpMethod.PUT, "/products/" + id + "/status", Map.of("status", "PUBLISHED"),
            HttpStatus.OK);
        // Once the product is published, clearing the link through an empty body is refused.
        fails(HttpMethod.PUT, "/products/" + id + "/external-link", Map.of(),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.externalLinkUrlRequired");

        var physical = send(HttpMethod.POST, "/products", with(with(body, "productType",
            "PHYSICAL"), "externalLinkUrl", "https://example.com"), HttpStatus.CREATED);
        assertThat(physical).containsEntry("externalLinkUrl", null);
        call(HttpMethod.PUT, "/products/" + id(physical) + "/external-link",
            Map.of("externalLinkUrl", "https://example.com")).expectStatus().isBadRequest();
    }

    @Test
    void limitsRelatedProducts() {
        var body = product("PHYSICAL", "DRAFT", null, null, Map.of());
        var ids = new ArrayList<Long>();
        for (int i = 0; i < 10; i++) {
            ids.add(id(send(HttpMethod.POST, "/products", body, HttpStatus.CREATED)));
        }
        var product = ids.getFirst();
        var related = "/products/" + product + "/related-products";
        fails(HttpMethod.PUT, related, Map.of("productIds", List.of(product)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.relatedProductSelf");
        fails(HttpMethod.PUT, related, Map.of("productIds", List.of(0)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.relatedProductIdMustBePositive");
        // Nine ids exceed the reported limit of 8.
        fails(HttpMethod.PUT, related, Map.of("productIds", ids.subList(1, 10)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.tooManyRelatedProducts", 8);
        fails(HttpMethod.PUT, related, Map.of("productIds", List.of(ids.get(1), 999999)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.product.relatedProductNotFound",
            999999);

        // `full` is filled to the limit of 8, so the bidirectional request below cannot add its
        // back reference.
        var full = ids.get(9);
        send(HttpMethod.PUT, "/products/" + full + "/related-products",
            Map.of("productIds", ids.subList(1, 9)), HttpStatus.OK);
        send(HttpMethod.PUT, related, Map.of("productIds", List.of(ids.get(1))), HttpStatus.OK);
        var target = send(HttpMethod.GET, "/products/" + full, null, HttpStatus.OK);
        // The error names the target by title and gives the limit.
        fails(HttpMethod.PUT, related, Map.of("productIds", List.of(ids.get(2), full),
                "bidirectional", true), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.product.relatedProductsLimitOnTarget", target.get("title"), 8);
        // After the rejected request, `product` keeps only its earlier relation and `ids.get(2)`
        // gains none, so nothing of it was written.
        assertThat(relatedOf(product)).isEqualTo(List.of(ids.get(1).intValue()));
        assertThat(relatedOf(ids.get(2))).isNull();
    }

    @Test
    void keepsTheCategoryTreeConsistent() {
        var root = category(null);
        var child = category(id(root));
        var grandchild = category(id(child));
        var other = category(id(root));
        fails(HttpMethod.POST, "/product-categories", Map.of("name", "X", "slug", root.get("slug")),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.category.slugExists", root.get("slug"));
        fails(HttpMethod.POST, "/product-categories", Map.of("name", "X", "slug",
                "x-" + SEQ.incrementAndGet(), "parentId", 999999), HttpStatus.NOT_FOUND,
            "problemDetail.ecommerce.category.parentNotFound", 999999);
        var update = "/product-categories/" + id(root);
        fails(HttpMethod.PUT, update, Map.of("name", "R", "slug", root.get("slug"),
                "parentId", id(root)), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.category.cannotSetSelfAsParent");
        // Making the root a child of its own grandchild would close a cycle.
        fails(HttpMethod.PUT, update, Map.of("name", "R", "slug", root.get("slug"),
                "parentId", id(grandchild)), HttpStatus.BAD_REQUEST,
            "problemDetail.ecommerce.category.circularReference");
        fails(HttpMethod.PUT, update + "/position", Map.of("parentId", id(grandchild)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.category.circularReference");
        var move = "/product-categories/" + id(grandchild) + "/position";
        // A category cannot be placed before itself.
        fails(HttpMethod.PUT, move, Map.of("parentId", id(root), "beforeId", id(grandchild)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.category.invalidPosition");
        // `beforeId` must be a child of the target parent, and `other` is under `root`, not
        // `child`.
        fails(HttpMethod.PUT, move, Map.of("parentId", id(child), "beforeId", id(other)),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.category.invalidPosition");

        // Without `beforeId`, the moved category is expected last among its new siblings.
        var tree = call(HttpMethod.PUT, move, Map.of("parentId", id(root)))
            .expectStatus().isOk().expectBody(List.class).returnResult().getResponseBody();
        assertThat(childrenOf(tree, id(root))).containsExactly(id(child), id(other),
            id(grandchild));
    }

    @Test
    void validatesTags() {
        var n = SEQ.incrementAndGet();
        call(HttpMethod.POST, "/product-tags", Map.of("name", "Bad", "slug", "Bad Slug"))
            .expectStatus().isBadRequest();
        call(HttpMethod.POST, "/product-tags", Map.of("name", "x".repeat(51), "slug", "long"))
            .expectStatus().isBadRequest();
        var first = send(HttpMethod.POST, "/product-tags",
            Map.of("name", "First " + n, "slug", "first-" + n), HttpStatus.OK);
        var second = send(HttpMethod.POST, "/product-tags",
            Map.of("name", "Second " + n, "slug", "second-" + n), HttpStatus.OK);
        fails(HttpMethod.POST, "/product-tags", Map.of("name", "Third " + n,
            "slug", "first-" + n), HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.tag.slugExists",
            "first-" + n);
        // The name check ignores case. "FIRST n" clashes with the existing "First n".
        fails(HttpMethod.PUT, "/product-tags/" + id(second), Map.of("name", "FIRST " + n),
            HttpStatus.BAD_REQUEST, "problemDetail.ecommerce.tag.nameExists", "FIRST " + n);
        assertThat(first).containsEntry("productCount", 0);
    }

    // ---- helpers ----

    static Map<String, Object> with(Map<String, Object> body, String key, Object value) {
        var copy = new HashMap<>(body);
        copy.put(key, value);
        return copy;
    }

    static Object path(Object json, String expression) {
        return JsonPath.read(json, "$." + expression);
    }

    List<Long> ids(String listPath) {
        var page = send(HttpMethod.GET, listPath, null, HttpStatus.OK);
        // JsonPath gives numbers back as `Integer` or `Long` depending on their size, so they are
        // widened through `Number`.
        List<Number> ids = JsonPath.read(page, "$.content[*].id");
        return ids.stream().map(Number::longValue).toList();
    }

    String templateValues(String name) {
        // `one()` is empty when no template has that name, so the block returns null.
        return databaseClient.sql("SELECT spec_values FROM product_spec_templates WHERE name = :n")
            .bind("n", name).map(row -> row.get(0, String.class)).one().block();
    }

    Object relatedOf(Long productId) {
        // Null both when the field is missing and when it holds null.
        return send(HttpMethod.GET, "/products/" + productId, null, HttpStatus.OK)
            .get("relatedProductIds");
    }

    // The keys are ids as parsed from JSON, so lookups must use ids read the same way, such as
    // `variantA`, and not a `Long`.
    static Map<Object, Object> variantStatuses(Map<String, Object> product) {
        List<Map<String, Object>> variants = JsonPath.read(product,
            "$.productVariants");
        var statuses = new HashMap<Object, Object>();
        variants.forEach(variant -> statuses.put(variant.get("id"), variant.get("status")));
        return statuses;
    }

    @SuppressWarnings("unchecked")
    static List<Long> childrenOf(List<?> tree, Long parentId) {
        // The deep scan finds the node with this id at any depth of the tree. An id that is not in
        // the tree yields an empty list.
        List<Number> ids = JsonPath.read(tree,
            "$..[?(@.id == " + parentId + ")].children[*].id");
        return ids.stream().map(Number::longValue).toList();
    }

    Map<String, Object> product(String type, String status, Object categoryId,
        List<Map<String, Object>> variants, Map<String, Object> more) {
        // `more` is copied, so caller maps from `Map.of` stay unmodified. Only the title may be
        // overridden. The type, status, category and variants always take the arguments, nulls
        // included.
        var body = new HashMap<String, Object>(more);
        body.putIfAbsent("title", "Product " + SEQ.incrementAndGet());
        body.put("productType", type);
        body.put("status", status);
        body.put("categoryId", categoryId);
        body.put("productVariants", variants);
        return body;
    }

    static Map<String, Object> variant(Object id, Object price, String status) {
        // Null id means a new variant. Nulls are put explicitly so each test states all three
        // fields.
        var variant = new HashMap<String, Object>();
        variant.put("id", id);
        variant.put("price", price);
        variant.put("status", status);
        return variant;
    }

    Map<String, Object> category(Object parentId) {
        // Each call creates a new category with a unique name and slug. Category creation answers
        // 200, not 201.
        var n = SEQ.incrementAndGet();
        var body = new HashMap<String, Object>();
        body.put("name", "Category " + n);
        body.put("slug", "category-" + n);
        body.put("parentId", parentId);
        return send(HttpMethod.POST, "/product-categories", body, HttpStatus.OK);
    }

    Map<String, Object> tag() {
        var n = SEQ.incrementAndGet();
        return send(HttpMethod.POST, "/product-tags",
            Map.of("name", "Tag " + n, "slug", "tag-" + n), HttpStatus.OK);
    }

    static Long id(Map<String, Object> body) {
        // JSON numbers may be parsed as `Integer`, so they are converted through `Number`.
        return ((Number) body.get("id")).longValue();
    }

    WebTestClient.ResponseSpec call(HttpMethod method, String path, Object body) {
        // `csrf()` adds a CSRF token so that POST, PUT and DELETE get past security. A null body
        // sends no content at all.
        var spec = webClient.mutateWith(csrf()).method(method).uri(C + path);
        return body == null ? spec.exchange() : spec.bodyValue(body).exchange();
    }

    @SuppressWarnings("unchecked")
    Map<String, Object> send(HttpMethod method, String path, Object body, HttpStatus status) {
        // A status mismatch fails the test here. The body is parsed as a raw Map.
        return call(method, path, body).expectStatus().isEqualTo(status)
            .expectBody(Map.class).returnResult().getResponseBody();
    }

    /** Expects an error whose detail is the message of the code. */
    void fails(HttpMethod method, String path, Object body, HttpStatus status, String code,
        Object... args) {
        // The expected text is resolved with the same code and arguments in the default locale, so
        // the server must render its details in that locale too.
        call(method, path, body).expectStatus().isEqualTo(status)
            .expectBody().jsonPath("$.detail")
            .isEqualTo(messageSource.getMessage(code, args, Locale.getDefault()));
    }

    // Registers `Events` in the test context, which lets the listener method receive published
    // events.
    @TestConfiguration
    static class EventsConfig {
        @Bean
        Events events() {
            return new Events();
        }
    }

    static class Events {
        /**
         * A thread-safe list, since events may be added from request-handling threads while the
         * test thread reads or clears it.
         */
        final List<ApplicationEvent> list = new CopyOnWriteArrayList<>();

        @EventListener({ProductUpdatedEvent.class, ProductDeletedEvent.class})
        void on(ApplicationEvent event) {
            list.add(event);
        }

        /**
         * Product ids of update events, in the order they were published, duplicates included.
         */
        List<Long> updated() {
            var ids = new ArrayList<Long>();
            list.stream().filter(ProductUpdatedEvent.class::isInstance)
                .forEach(e -> ids.add(((ProductUpdatedEvent) e).getProductId()));
            return ids;
        }

        /**
         * The same as `updated`, but for delete events.
         */
        List<Long> deleted() {
            var ids = new ArrayList<Long>();
            list.stream().filter(ProductDeletedEvent.class::isInstance)
                .forEach(e -> ids.add(((ProductDeletedEvent) e).getProductId()));
            return ids;
        }
    }
}
