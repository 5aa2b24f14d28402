/*
 * Runs as Spring Boot integration tests for order handling against an in-memory H2 database. They
 * drive the console order routes as the super admin and the user-centre order routes as seeded
 * users. Each test first calls seed with its own title prefix and usernames, which fills the
 * shared variant fields with a catalogue covering each purchasability rule. Orders are then placed
 * through the console route and checked for totals, stock, filters, payment sessions, fulfilment
 * and timelines. FulfillmentRequests is imported as a bean that records each subscription
 * fulfilment event, standing in for the external systems, so a test can count the requests made
 * for its order.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static run.halo.app.TestSupport.code;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.context.annotation.Import;
import org.springframework.context.event.EventListener;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.TestSupport;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.event.SubscriptionFulfillmentRequestedEvent;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.SubscriptionEntitlements;
import run.halo.app.ecommerce.model.SubscriptionLineMetadata;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;
import run.halo.app.ecommerce.service.AdminOrderService;

/**
 * Console and customer order routes: orders, reorder, payments and fulfillment.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///order-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/order-tests",
    "halo.security.initializer.super-admin-username=root",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
@Import(OrderTests.FulfillmentRequests.class)
class OrderTests {

    // Console routes address an order by numeric id, while the customer routes under MY_ORDERS
    // address it by order code.
    static final String ORDERS = "/apis/console.api.ecommerce.halo.run/v1alpha1/orders";
    static final String MY_ORDERS = "/apis/uc.api.ecommerce.halo.run/v1alpha1/orders";

    @Autowired
    WebTestClient webClient;

    @Autowired
    AdminOrderService adminOrders;

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository variantRepository;

    @Autowired
    SubscriptionPlanRepository planRepository;

    @Autowired
    SubscriptionRepository subscriptionRepository;

    @Autowired
    OrderItemRepository itemRepository;

    @Autowired
    CartItemRepository cartRepository;

    @Autowired
    FulfillmentRequests fulfillmentRequests;

    /**
     * Stands for the external systems that deliver subscription lines.
     */
    static class FulfillmentRequests {
        /**
         * A copy-on-write list, so events can be appended from any thread while a test streams
         * over it.
         */
        final List<SubscriptionFulfillmentRequestedEvent> events = new CopyOnWriteArrayList<>();

        @EventListener
        void on(SubscriptionFulfillmentRequestedEvent event) {
            events.add(event);
        }

        /**
         * Returns one entry per recorded event for the order, in arrival order, each holding the
         * item ids that event asked to fulfil. Events for other orders are filtered out.
         */
        List<List<Long>> of(Long orderId) {
            return events.stream().filter(event -> event.getOrderId().equals(orderId))
                .map(SubscriptionFulfillmentRequestedEvent::getOrderItemIds).toList();
        }
    }

    // Set by seed at the start of each test and read by the line helpers. Each seed call
    // overwrites them with records under the new prefix.
    Product physical;
    ProductVariant tracked;
    ProductVariant plain;
    ProductVariant draft;
    ProductVariant inquiry;
    ProductVariant externalVariant;
    ProductVariant planVariant;

    /**
     * Users (password "pass"), a physical product (tracked stock 10, at most 5 per order;
     * untracked; draft; inquiry priced), an external link product, and a subscription product
     * whose plan has a 7-day trial and 1 to 3 seats.
     */
    void seed(String prefix, String... users) {
        // Each user gets password "pass" and their own name as display name.
        for (var name : users) {
            TestSupport.user(userService, passwordEncoder, name, "pass", name, "+8613800000000");
        }
        physical = product(prefix + "Kettle", Product.ProductType.PHYSICAL);
        tracked = variant(physical, "5", true, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        plain = variant(physical, "7", false, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        draft = variant(physical, "1", false, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.DRAFT);
        inquiry = variant(physical, "1", false, ProductVariant.PricingType.INQUIRY,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        // The external product gets a published fixed-price variant, so that line's refusal can
        // only come from the product type.
        externalVariant = variant(product(prefix + "Link", Product.ProductType.EXTERNAL), "1",
            false, ProductVariant.PricingType.FIXED, ProductVariant.ProductVariantStatus.PUBLISHED);
        var cloud = product(prefix + "Cloud", Product.ProductType.SUBSCRIPTION);
        planVariant = variant(cloud, "20", false, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        // Links the plan to the subscription product and to planVariant, billed every month, with
        // a seats entitlement of 3.
        planRepository.save(SubscriptionPlan.builder().productId(cloud.getId())
            .variantId(planVariant.getId()).name("Team")
            .billingInterval(SubscriptionPlan.BillingInterval.MONTH).intervalCount(1)
            .trialDays(7).minQuantity(1).maxQuantity(3)
            .entitlements(SubscriptionEntitlements.create(Map.of("seats", 3))).build()).block();
    }

    Product product(String title, Product.ProductType type) {
        return productRepository.save(Product.builder().title(title).productType(type)
            .status(Product.ProductStatus.PUBLISHED).build()).block();
    }

    // Only tracked variants get stock 10 and a per-order cap of 5. Untracked ones get stock 0 and
    // no cap.
    ProductVariant variant(Product product, String price, boolean track,
        ProductVariant.PricingType pricing, ProductVariant.ProductVariantStatus status) {
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(new BigDecimal(price));
        variant.setPricingType(pricing);
        variant.setTrackInventory(track);
        variant.setStock(track ? 10 : 0);
        variant.setMaxPerOrder(track ? 5 : null);
        variant.setStatus(status);
        return variantRepository.save(variant).block();
    }

    WebTestClient admin() {
        return as("root", "root-pass");
    }

    WebTestClient as(String username, String password) {
        return TestSupport.as(webClient, username, password);
    }

    // Places an order as admin with a fixed address and the padded note " fragile ". It asserts
    // 200 and returns only the order part of the response, dropping the customer part.
    OrderResponse order(String username, AdminOrderCreateRequest.Line... lines) {
        return admin().post().uri(ORDERS).bodyValue(new AdminOrderCreateRequest(username,
                List.of(lines), new UserAddressUpsertRequest("Ole", "K", "1", "P", "C", "D",
                "Street 1", null), " fragile ")).exchange()
            .expectStatus().isOk().expectBody(AdminOrderResponse.class).returnResult()
            .getResponseBody().order();
    }

    static AdminOrderCreateRequest.Line line(ProductVariant variant, int quantity) {
        return new AdminOrderCreateRequest.Line(variant.getId(), quantity);
    }

    // Admin GET that asserts 200 and returns the body for JSON path checks.
    WebTestClient.BodyContentSpec get(String uri) {
        return admin().get().uri(uri).exchange().expectStatus().isOk().expectBody();
    }

    // Asserts the totalElements of the console order list for the given query string.
    void total(String query, int total) {
        get(ORDERS + "?" + query).jsonPath("$.totalElements").isEqualTo(total);
    }

    // Checks only the status code; a null body sends the request with no body at all.
    void post(String uri, Object body, int status) {
        var request = admin().post().uri(uri);
        (body == null ? request : request.bodyValue(body)).exchange().expectStatus()
            .isEqualTo(status);
    }

    // Expects 400 with a problem detail that contains the given phrase, so the message may carry
    // ids or names around it.
    static void refused(WebTestClient.ResponseSpec response, String detail) {
        response.expectStatus().isBadRequest().expectBody()
            .jsonPath("$.detail").value(containsString(detail));
    }

    // Reads stock from the repository, so it reflects the stock changes made by the order and
    // cancel routes.
    int stock(ProductVariant variant) {
        return variantRepository.findById(variant.getId()).block().getStock();
    }

    @Test
    void consolePlacesListsPaysCancelsAndDeletesOrders() {
        seed("C", "olga", "pete");
        // Two of tracked at 5 plus one of plain at 7 make a payable amount of 2 × 5 + 7 = 17. Only
        // tracked counts stock, so it falls from 10 to 8.
        var goods = admin().post().uri(ORDERS).bodyValue(new AdminOrderCreateRequest("olga",
                List.of(line(tracked, 2), line(plain, 1)), new UserAddressUpsertRequest("Ole",
                "K", "1", "P", "C", "D", "Street 1", null), " fragile ")).exchange()
            .expectStatus().isOk().expectBody(AdminOrderResponse.class).returnResult()
            .getResponseBody();
        assertThat(goods.customer().userId()).isEqualTo("olga");
        assertThat(goods.order().payableAmount()).isEqualByComparingTo("17");
        assertThat(goods.order().items()).hasSize(2);
        // The note " fragile " is stored trimmed.
        assertThat(goods.order().customerNotes()).isEqualTo("fragile");
        assertThat(goods.order().shippingAddress().getStreetAddress()).isEqualTo("Street 1");
        assertThat(stock(tracked)).isEqualTo(8);
        var goodsId = goods.order().id();
        // A body with no lines is refused. A zero quantity is refused with the field path
        // items[0].quantity in the detail.
        admin().post().uri(ORDERS).bodyValue(Map.of("username", "olga")).exchange()
            .expectStatus().isBadRequest();
        refused(admin().post().uri(ORDERS).bodyValue(new AdminOrderCreateRequest("olga",
            List.of(line(plain, 0)), null, null)).exchange(), "items[0].quantity");
        // At this point the goods order is olga's only order.
        total("username=olga", 1);

        // A first subscription gets the trial: nothing to pay now, seats on payment.
        var preview = ORDERS + "/subscription-line-preview?productVariantId=" + planVariant.getId();
        get(preview + "&username=pete").jsonPath("$.trialEligible").isEqualTo(true)
            .jsonPath("$.unitPrice").isEqualTo(0).jsonPath("$.maxQuantity").isEqualTo(3);
        // Without a username the preview is refused, since it needs both parameters.
        refused(admin().get().uri(preview).exchange(), "username and productVariantId");
        // Olga's first subscription takes 2 of the 3 allowed seats during the trial. The payable
        // amount is therefore 0, and the line is marked NEW.
        var sub = order("olga", line(planVariant, 2));
        assertThat(sub.payableAmount()).isEqualByComparingTo("0");
        assertThat(sub.items().getFirst().subscriptionMetadata().getChangeType().name())
            .isEqualTo("NEW");
        // Marking the zero-amount order paid answers 202 and starts the subscription as TRIALING
        // with quantity 2.
        post(ORDERS + "/" + sub.id() + "/mark-as-paid", null, 202);
        // Picks olga's subscription by customer id, because findAll also returns rows left by
        // other tests.
        var subscription = subscriptionRepository.findAll()
            .filter(s -> s.getCustomerId().equals(sub.customerId())).blockFirst();
        assertThat(subscription.getStatus()).isEqualTo(Subscription.Status.TRIALING);
        assertThat(subscription.getQuantity()).isEqualTo(2);
        // Ordering the plan again renews the live subscription, at the full price.
        get(preview + "&username=olga").jsonPath("$.changeType").isEqualTo("RENEWAL")
            .jsonPath("$.activeSubscriptionId").isEqualTo(subscription.getId())
            .jsonPath("$.unitPrice").isEqualTo(20.0);
        // The subscription order is already paid, so a second mark-as-paid is refused.
        refused(admin().post().uri(ORDERS + "/" + sub.id() + "/mark-as-paid").exchange(),
            "is not waiting for payment");

        // Cancelling the goods order gives back its 2 tracked units, restoring stock from 8 to 10.
        // The paid subscription order cannot be cancelled.
        post(ORDERS + "/" + goodsId + "/cancel", null, 202);
        assertThat(stock(tracked)).isEqualTo(10);
        refused(admin().post().uri(ORDERS + "/" + sub.id() + "/cancel").exchange(),
            "can no longer be cancelled");
        // Timeline notes are stored trimmed, and a blank note is refused. The timeline then reads
        // CREATED, CANCELLED, NOTE in that order.
        admin().post().uri(ORDERS + "/" + goodsId + "/timeline/notes")
            .bodyValue(Map.of("content", " call ")).exchange()
            .expectStatus().isOk().expectBody().jsonPath("$.content").isEqualTo("call");
        admin().post().uri(ORDERS + "/" + goodsId + "/timeline/notes")
            .bodyValue(Map.of("content", " ")).exchange().expectStatus().isBadRequest();
        get(ORDERS + "/" + goodsId + "/timeline").jsonPath("$[*].type")
            .isEqualTo(List.of("CREATED", "CANCELLED", "NOTE"));

        // Filters are ANDed; the keyword is an order code prefix; the username picks the customer.
        var code = goods.order().orderCode();
        // The test expects both of olga's order codes to start with the goods code's first 10
        // characters, so the prefix finds 2 while the full code finds 1.
        total("keyword=" + code.substring(0, 10) + "&username=olga", 2);
        total("orderCode=" + code, 1);
        total("username=nobody", 0);
        // Values of one filter are alternatives: CANCELLED or COMPLETED matches the cancelled
        // goods order only.
        total("username=olga&statuses=CANCELLED&statuses=COMPLETED", 1);
        // Only the subscription order has been paid.
        total("username=olga&paymentStatuses=PAID", 1);
        // Matches orders holding a line of that product; only the goods order held a Kettle
        // variant.
        total("productId=" + physical.getId(), 1);
        total("username=olga&productTypes=SUBSCRIPTION", 1);
        // now is taken after both orders were created, so a start date of now finds none and an
        // end date of now finds both.
        var now = Instant.now();
        total("username=olga&startDate=" + now, 0);
        total("username=olga&endDate=" + now, 2);
        // A start date later than the end date is refused, and so is a sort key outside the
        // allowed fields, named in the detail.
        refused(admin().get().uri(ORDERS + "?startDate=" + now + "&endDate=" + now.minusSeconds(1))
            .exchange(), "startDate must not be after endDate");
        refused(admin().get().uri(ORDERS + "?sort=title").exchange(), "cannot be sorted by title");
        get(ORDERS + "?username=olga&sort=createdAt,asc").jsonPath("$.content[0].order.id")
            .isEqualTo(goodsId);

        get(ORDERS + "/" + sub.id()).jsonPath("$.order.paymentStatus").isEqualTo("PAID")
            .jsonPath("$.customer.userId").isEqualTo("olga");
        // After deletion the order answers 404, and only the subscription order remains in olga's
        // total.
        admin().delete().uri(ORDERS + "/" + goodsId).exchange().expectStatus().isNoContent();
        admin().get().uri(ORDERS + "/" + goodsId).exchange().expectStatus().isNotFound();
        total("username=olga", 1);
    }

    @Test
    void linesThatCannotBeOrderedAreRefused() {
        seed("R", "rita");
        // Each problem-code suffix maps to a line that triggers it: a draft variant, inquiry
        // pricing, an external product, 6 against the cap of 5, and 4 seats against the plan's
        // maximum of 3.
        var refusals = Map.of(
            "productVariantUnavailable", line(draft, 1),
            "pricingNotFixed", line(inquiry, 1),
            "externalProductNotPurchasable", line(externalVariant, 1),
            "quantityExceedsMaxPerOrder", line(tracked, 6),
            "subscriptionQuantityOutOfRange", line(planVariant, 4));
        // Calls the service directly and compares the code carried by each failing Mono.
        refusals.forEach((reason, line) -> assertThat(code(adminOrders.createOrder(
            new AdminOrderCreateRequest("rita", List.of(line), null, null))))
            .isEqualTo("problemDetail.ecommerce.order." + reason));
        // With stock set to 1, a request for 2 stays under the cap of 5, so it can only fail on
        // stock.
        tracked.setStock(1);
        variantRepository.save(tracked).block();
        assertThat(code(adminOrders.createOrder(new AdminOrderCreateRequest("rita",
            List.of(line(tracked, 2)), null, null))))
            .isEqualTo("problemDetail.ecommerce.order.insufficientStock");
        // An unknown username is refused with the customer-level userNotFound code.
        assertThat(code(adminOrders.createOrder(new AdminOrderCreateRequest("ghost",
            List.of(line(plain, 1)), null, null))))
            .isEqualTo("problemDetail.ecommerce.customer.userNotFound");
    }

    @Test
    void customersListReadAndCancelOnlyTheirOwnOrders() {
        seed("U", "uma", "ugo");
        // Two orders for uma and one for ugo. Uma's list shows only her own orders, the later id
        // first.
        var first = order("uma", line(plain, 1));
        var second = order("uma", line(plain, 2));
        order("ugo", line(plain, 1));
        var uma = as("uma", "pass");
        var ugo = as("ugo", "pass");

        uma.get().uri(MY_ORDERS).exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.content[*].id").isEqualTo(List.of(second.id().intValue(), first.id().intValue()));
        uma.get().uri(MY_ORDERS + "/" + first.orderCode()).exchange().expectStatus().isOk()
            .expectBody().jsonPath("$.items.length()").isEqualTo(1);
        // Ugo gets 404 for uma's order code, both when reading it and when cancelling it.
        ugo.get().uri(MY_ORDERS + "/" + first.orderCode()).exchange()
            .expectStatus().isNotFound();
        ugo.post().uri(MY_ORDERS + "/" + first.orderCode() + "/cancel").exchange()
            .expectStatus().isNotFound();

        // Uma cancels her first order. The filters then find the second order still PENDING and
        // the first CANCELLED.
        uma.post().uri(MY_ORDERS + "/" + first.orderCode() + "/cancel").exchange()
            .expectStatus().isAccepted();
        uma.get().uri(MY_ORDERS + "?keyword=" + second.orderCode() + "&statuses=PENDING")
            .exchange().expectBody().jsonPath("$.totalElements").isEqualTo(1);
        uma.get().uri(MY_ORDERS + "?statuses=CANCELLED").exchange().expectBody()
            .jsonPath("$.content[0].id").isEqualTo(first.id());
    }

    @Test
    void reorderAddsPurchasableLinesAndNamesWhySkipped() {
        seed("O", "otto");
        // The placed order takes 2 of tracked, leaving 8 in stock, and 1 of plain. Seven more
        // lines are then saved straight to the repository, one for each skip case.
        var placed = order("otto", line(tracked, 2), line(plain, 1));
        // Lines the console could not place today, written as an older order would hold them.
        for (var item : List.of(
            OrderItem.builder().productVariantId(planVariant.getId()).quantity(1)
                .subscriptionMetadata(new SubscriptionLineMetadata()).build(),
            OrderItem.builder().productVariantId(draft.getId()).quantity(1).build(),
            OrderItem.builder().productVariantId(externalVariant.getId()).quantity(1).build(),
            OrderItem.builder().productVariantId(inquiry.getId()).quantity(1).build(),
            OrderItem.builder().productVariantId(plain.getId()).quantity(0).build(),
            OrderItem.builder().productVariantId(tracked.getId()).quantity(9).build(),
            OrderItem.builder().productVariantId(tracked.getId()).quantity(4).build())) {
            // Attaches each line to the placed order before saving, so the reorder route reads it
            // as part of that order.
            item.setOrderId(placed.id());
            itemRepository.save(item).block();
        }

        // The cart then holds 2 + 4 of the variant limited to 5 per order.
        as("otto", "pass").post().uri(MY_ORDERS + "/" + placed.orderCode() + "/reorder")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.added[*].productVariantId")
            .isEqualTo(List.of(tracked.getId().intValue(), plain.getId().intValue()))
            .jsonPath("$.added[*].quantity").isEqualTo(List.of(2, 1))
            .jsonPath("$.skipped[*].reason").isEqualTo(List.of("SUBSCRIPTION_NOT_SUPPORTED",
                "VARIANT_UNAVAILABLE", "EXTERNAL_PRODUCT", "PRICING_NOT_FIXED", "QUANTITY_LIMIT",
                "INSUFFICIENT_STOCK", "QUANTITY_LIMIT"));
        // Only the first tracked line of 2 reaches the cart. The line of 9 is more than the 8 left
        // in stock. The line of 4 would make 2 + 4 = 6, over the cap of 5, which gives the last
        // QUANTITY_LIMIT.
        assertThat(cartRepository.findByCustomerIdAndProductVariantId(placed.customerId(),
            tracked.getId()).block().getQuantity()).isEqualTo(2);
    }

    @Test
    void customerInitiatesPaymentsAndConsoleMarksThemPaid() {
        seed("P", "paula");
        var order = order("paula", line(plain, 1));
        var other = order("paula", line(plain, 2));
        var paula = as("paula", "pass");
        var mine = MY_ORDERS + "/" + order.orderCode();

        // A pending order offers the manual method only.
        paula.get().uri(mine + "/payment-methods").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$[*].code").isEqualTo(List.of("manual"));
        // Starting a manual payment returns a session id. An unknown method is refused by name,
        // and a body with no method gets 400.
        var sessionId = paula.post().uri(mine + "/initiate-payment")
            .bodyValue(Map.of("paymentMethod", "manual")).exchange().expectStatus().isOk()
            .expectBody(Map.class).returnResult().getResponseBody().get("paymentSessionId");
        refused(paula.post().uri(mine + "/initiate-payment")
            .bodyValue(Map.of("paymentMethod", "card")).exchange(), "card is not available");
        paula.post().uri(mine + "/initiate-payment").bodyValue(Map.of()).exchange()
            .expectStatus().isBadRequest();
        // The customer sees successful sessions only; the console sees all.
        paula.get().uri(mine + "/payment-sessions").exchange().expectBody()
            .jsonPath("$.length()").isEqualTo(0);
        get(ORDERS + "/" + order.id() + "/payment-sessions")
            .jsonPath("$[0].status").isEqualTo("PENDING").jsonPath("$[0].amount").isEqualTo(7.0);

        // Marking the order paid makes its pending session succeed.
        post(ORDERS + "/" + order.id() + "/mark-as-paid", null, 202);
        get(ORDERS + "/" + order.id() + "/payment-sessions").jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].id").isEqualTo(sessionId)
            .jsonPath("$[0].status").isEqualTo("SUCCEEDED")
            .jsonPath("$[0].paidAt").exists();
        // Once the session has succeeded, the customer sees it too.
        paula.get().uri(mine + "/payment-sessions").exchange().expectBody()
            .jsonPath("$[0].id").isEqualTo(sessionId);

        // A paid or cancelled order offers no method and takes no payment.
        paula.get().uri(mine + "/payment-methods").exchange().expectBody()
            .jsonPath("$.length()").isEqualTo(0);
        refused(paula.post().uri(mine + "/initiate-payment")
            .bodyValue(Map.of("paymentMethod", "manual")).exchange(), "not waiting for payment");
        // A cancelled order also refuses to start a payment.
        post(ORDERS + "/" + other.id() + "/cancel", null, 202);
        refused(paula.post().uri(MY_ORDERS + "/" + other.orderCode() + "/initiate-payment")
            .bodyValue(Map.of("paymentMethod", "manual")).exchange(), "not waiting for payment");
    }

    @Test
    void consoleFulfilsLinesAndExternalSystemsReportSubscriptionLines() {
        seed("F", "fred");
        // Lines are read back by index, so their order (tracked, plain, plan) matters to every
        // later step.
        var order = order("fred", line(tracked, 1), line(plain, 1), line(planVariant, 1));
        var trackedLine = order.items().get(0).id();
        var plainLine = order.items().get(1).id();
        var planLine = order.items().get(2).id();
        var fulfil = ORDERS + "/" + order.id() + "/request-fulfillment";
        var report = ORDERS + "/" + order.id() + "/fulfillment-reports";
        var requests = ORDERS + "/" + order.id() + "/fulfillment-requests";
        // Before payment, both manual fulfilment and a request to external systems are refused.
        refused(admin().post().uri(fulfil).bodyValue(Map.of("method", "SHIPPING",
            "orderItemIds", List.of(trackedLine))).exchange(), "is not paid yet");
        refused(admin().post().uri(requests).exchange(), "is not paid yet");

        // Payment records a manual payment and asks external systems for the subscription line.
        post(ORDERS + "/" + order.id() + "/mark-as-paid", null, 202);
        get(ORDERS + "/" + order.id() + "/payment-sessions")
            .jsonPath("$[0].paymentMethod").isEqualTo("manual")
            .jsonPath("$[0].status").isEqualTo("SUCCEEDED");
        // Payment published exactly one request, naming only the subscription line.
        assertThat(fulfillmentRequests.of(order.id())).containsExactly(List.of(planLine));

        // Manual fulfilment refuses subscription lines and ids from other orders, and a body with
        // no method gets 400.
        refused(admin().post().uri(fulfil).bodyValue(Map.of("method", "SHIPPING",
            "orderItemIds", List.of(trackedLine, planLine))).exchange(), "is a subscription line");
        refused(admin().post().uri(fulfil).bodyValue(Map.of("method", "SHIPPING",
            "orderItemIds", List.of(999999))).exchange(), "does not belong to this order");
        admin().post().uri(fulfil).bodyValue(Map.of("orderItemIds", List.of(trackedLine)))
            .exchange().expectStatus().isBadRequest();
        // Shipping the tracked line records a fulfilment with tracking number SF1. The same line
        // cannot then be fulfilled again by pickup.
        admin().post().uri(fulfil).bodyValue(Map.of("method", "SHIPPING", "orderItemIds",
                List.of(trackedLine), "trackingNumber", "SF1")).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.orderItemIds").isEqualTo(List.of(trackedLine.intValue()));
        refused(admin().post().uri(fulfil).bodyValue(Map.of("method", "PICKUP",
            "orderItemIds", List.of(trackedLine))).exchange(), "is already fulfilled");
        get(ORDERS + "/" + order.id() + "/fulfillments").jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].method").isEqualTo("SHIPPING");
        // The customer sees the fulfilment and its tracking number under the order code.
        var fred = as("fred", "pass");
        fred.get().uri(MY_ORDERS + "/" + order.orderCode() + "/fulfillments").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$[0].trackingNumber").isEqualTo("SF1")
            .jsonPath("$[0].orderItemIds").isEqualTo(List.of(trackedLine.intValue()));

        // Asking again only notifies.
        post(requests, null, 202);
        // Asking again adds a second event for the order, giving two. With one of three lines
        // done, the order is partly fulfilled.
        assertThat(fulfillmentRequests.of(order.id())).hasSize(2);
        get(ORDERS + "/" + order.id()).jsonPath("$.order.fulfillmentStatus")
            .isEqualTo("PARTIALLY_FULFILLED");

        // A report without a body gets 400, and a report naming a line that is not a subscription
        // line is refused.
        post(report, null, 400);
        refused(admin().post().uri(report).bodyValue(Map.of("orderItemIds", List.of(plainLine)))
            .exchange(), "is not a subscription line");
        // Reporting the plan line fulfils it. The plain line is still open, so the status stays
        // PARTIALLY_FULFILLED, and no subscription line is left to request.
        admin().post().uri(report).bodyValue(Map.of("orderItemIds", List.of(planLine),
                "note", "provisioned")).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.fulfilledOrderItemIds").isEqualTo(List.of(planLine.intValue()))
            .jsonPath("$.fulfillmentStatus").isEqualTo("PARTIALLY_FULFILLED");
        refused(admin().post().uri(requests).exchange(), "no subscription lines waiting");

        // Receipt is confirmed only once every line is fulfilled.
        var received = MY_ORDERS + "/" + order.orderCode() + "/mark-as-received";
        // Receipt is refused while the plain line is open. Once that line is picked up, receipt
        // answers 204 and completes the order.
        refused(fred.post().uri(received).exchange(), "is not fulfilled yet");
        post(fulfil, Map.of("method", "PICKUP", "orderItemIds", List.of(plainLine)), 200);
        fred.post().uri(received).exchange().expectStatus().isNoContent();
        // items[2] is the plan line, fulfilled by the report. The timeline then holds one
        // FULFILLED entry for each fulfilment: shipping, report and pickup.
        fred.get().uri(MY_ORDERS + "/" + order.orderCode()).exchange().expectBody()
            .jsonPath("$.status").isEqualTo("COMPLETED")
            .jsonPath("$.fulfillmentStatus").isEqualTo("FULFILLED")
            .jsonPath("$.confirmAt").exists()
            .jsonPath("$.items[2].fulfilledAt").exists();
        get(ORDERS + "/" + order.id() + "/timeline").jsonPath("$[*].type").isEqualTo(List.of(
            "CREATED", "PAID", "FULFILLED", "FULFILLED", "FULFILLED", "RECEIVED"));
    }
}
