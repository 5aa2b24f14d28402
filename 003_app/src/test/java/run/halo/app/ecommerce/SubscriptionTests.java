/*
 * Tests subscriptions two ways: through the console HTTP API for listing, stats, detail,
 * entitlements, cancelling and change history, and through SubscriptionQueryService for the reads
 * a customer makes. Each test seeds its own product, plans and customers straight through the
 * repositories under a distinct name. Console queries filter on that product id, so rows from the
 * other test in the shared in-memory database cannot change counts. The helpers depend on order:
 * seed stores the product first, and variant, plan and subscription all read its id. Every
 * repository call is blocked on, so the rows exist before the next request.
 */
package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.TestSupport.code;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.data.domain.PageRequest;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.TestSupport;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionChange;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.model.SubscriptionEntitlements;
import run.halo.app.ecommerce.model.SubscriptionPlanResponse;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionChangeRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;
import run.halo.app.ecommerce.service.SubscriptionQueryService;

/**
 * Console subscriptions and the customer-side subscription reads.
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///subscription-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/subscription-tests",
    "halo.security.initializer.super-admin-username=root",
    "halo.security.initializer.super-admin-password=root-pass"})
@AutoConfigureWebTestClient
class SubscriptionTests {

    static final String CONSOLE = "/apis/console.api.ecommerce.halo.run/v1alpha1";

    @Autowired
    WebTestClient webClient;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository variantRepository;

    @Autowired
    SubscriptionPlanRepository planRepository;

    @Autowired
    SubscriptionRepository subscriptionRepository;

    @Autowired
    SubscriptionChangeRepository changeRepository;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    SubscriptionQueryService queryService;

    // Set by seed at the start of each test; because JUnit makes a fresh instance per test method,
    // no test sees another's values.
    Product product;
    SubscriptionPlan basic;
    SubscriptionPlan pro;
    Customer ann;
    Customer bob;

    // Authenticates as the super admin named in the test properties.
    WebTestClient admin() {
        return TestSupport.as(webClient, "root", "root-pass");
    }

    /**
     * A product with plans Basic (10), Pro (20) and Hidden (a draft variant), and two customers.
     */
    void seed(String name) {
        product = productRepository.save(Product.builder().title(name)
            .productType(Product.ProductType.SUBSCRIPTION)
            .status(Product.ProductStatus.PUBLISHED).build()).block();
        // Basic keeps a plain name in every test, while Pro carries the seed name as a prefix, so
        // a keyword such as CLOUDPRO matches only this test's plan.
        basic = plan("Basic", variant("10", ProductVariant.ProductVariantStatus.PUBLISHED));
        pro = plan(name + "Pro", variant("20", ProductVariant.ProductVariantStatus.PUBLISHED));
        // A plan on a draft variant; the customer detail in the Mail test leaves it out of the
        // offered plans.
        plan("Hidden", variant("30", ProductVariant.ProductVariantStatus.DRAFT));
        // Ann's email embeds the seed name, so keyword searches on it stay within one test.
        ann = customerRepository.save(Customer.builder().firstName("Ann").lastName(name)
            .email(name + "-ann@sub.test").status(Customer.CustomerStatus.ACTIVE)
            .type(Customer.CustomerType.USER).build()).block();
        // Bob has no email, so keyword matches on him come through his plan name or id.
        bob = customerRepository.save(Customer.builder().firstName("Bob")
            .status(Customer.CustomerStatus.ACTIVE).type(Customer.CustomerType.USER).build())
            .block();
    }

    // Fixed pricing with inventory tracking off and zero stock; the price string is parsed exactly
    // into a BigDecimal.
    ProductVariant variant(String price, ProductVariant.ProductVariantStatus status) {
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(new BigDecimal(price));
        variant.setPricingType(ProductVariant.PricingType.FIXED);
        variant.setTrackInventory(false);
        variant.setStock(0);
        variant.setStatus(status);
        return variantRepository.save(variant).block();
    }

    SubscriptionPlan plan(String name, ProductVariant variant) {
        return planRepository.save(SubscriptionPlan.builder().productId(product.getId())
            .variantId(variant.getId()).name(name).build()).block();
    }

    // Every subscription gets entitlements of five seats and a period end 30 days ahead, which the
    // detail's upcoming renewal and the entitlement reads report back.
    Subscription subscription(Customer customer, SubscriptionPlan plan, Subscription.Status status,
        int quantity) {
        return subscriptionRepository.save(Subscription.builder().customerId(customer.getId())
            .productId(product.getId()).planId(plan.getId()).title(product.getTitle())
            .status(status).quantity(quantity)
            .effectiveEntitlements(SubscriptionEntitlements.create(Map.of("seats", 5)))
            .currentPeriodEnd(Instant.now().plus(30, ChronoUnit.DAYS)).build()).block();
    }

    @Test
    void consoleListsCountsReadsAndCancelsSubscriptions() {
        seed("Cloud");
        // Ids are expected to grow in creation order, so live < expired < other, and lists sorted
        // by id descending put other first.
        var live = subscription(ann, basic, Subscription.Status.ACTIVE, 2);
        var expired = subscription(ann, basic, Subscription.Status.EXPIRED, 1);
        var other = subscription(bob, pro, Subscription.Status.CANCELLED, 1);
        var products = "productId=" + product.getId();

        // The keyword matches plan names, customer emails and, all digits, ids; id desc first.
        admin().get().uri(CONSOLE + "/subscriptions?" + products + "&keyword=CLOUDPRO").exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.totalElements").isEqualTo(1)
            .jsonPath("$.content[0].id").isEqualTo(other.getId())
            .jsonPath("$.content[0].planName").isEqualTo("CloudPro")
            .jsonPath("$.content[0].customer.firstName").isEqualTo("Bob");
        // Ann's two subscriptions match her stored email "Cloud-ann@" without regard to case;
        // expired was created later, so it heads the list.
        admin().get().uri(CONSOLE + "/subscriptions?" + products + "&keyword=cloud-ann@")
            .exchange().expectBody()
            .jsonPath("$.content.length()").isEqualTo(2)
            .jsonPath("$.content[0].id").isEqualTo(expired.getId());
        // An all-digit keyword also matches ids; with no product filter, rows from other tests may
        // appear, so only presence is checked.
        admin().get().uri(CONSOLE + "/subscriptions?keyword=" + other.getId()).exchange()
            .expectBody().jsonPath("$.content[?(@.id == " + other.getId() + ")]").exists();
        // The status and customer filters combine, leaving only Ann's active subscription.
        admin().get().uri(CONSOLE + "/subscriptions?" + products + "&status=ACTIVE&customerId="
                + ann.getId()).exchange()
            .expectBody().jsonPath("$.totalElements").isEqualTo(1);
        // Only id and createdAt sort; others are ignored, leaving id desc.
        admin().get().uri(CONSOLE + "/subscriptions?" + products + "&sort=title,asc").exchange()
            .expectBody().jsonPath("$.content[0].id").isEqualTo(other.getId());
        // A permitted sort field does apply, putting the first-created subscription first.
        admin().get().uri(CONSOLE + "/subscriptions?" + products + "&sort=id,asc").exchange()
            .expectBody().jsonPath("$.content[0].id").isEqualTo(live.getId());
        // Stats ignore the status filter.
        admin().get().uri(CONSOLE + "/subscriptions/stats?" + products + "&status=ACTIVE")
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.total").isEqualTo(3).jsonPath("$.active").isEqualTo(1)
            .jsonPath("$.expired").isEqualTo(1).jsonPath("$.cancelled").isEqualTo(1)
            .jsonPath("$.trialing").isEqualTo(0);

        // The detail joins customer, plan name and entitlements; the renewal amount of 20.0 is
        // quantity 2 times Basic's price of 10.
        admin().get().uri(CONSOLE + "/subscriptions/" + live.getId()).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.customer.email").isEqualTo("Cloud-ann@sub.test")
            .jsonPath("$.planName").isEqualTo("Basic")
            .jsonPath("$.entitlements.seats").isEqualTo(5)
            .jsonPath("$.upcomingRenewal.amount").isEqualTo(20.0)
            .jsonPath("$.upcomingRenewal.renewsAt").exists();

        // Entitlements come from the current subscription only while it is live.
        var entitlements = CONSOLE + "/customers/%d/entitlements?productId=" + product.getId();
        admin().get().uri(entitlements.formatted(ann.getId())).exchange()
            .expectStatus().isOk().expectBody()
            .jsonPath("$.customerId").isEqualTo(ann.getId())
            .jsonPath("$.entitlements.seats").isEqualTo(5);
        // Bob's only subscription is cancelled, so he has no live entitlements.
        admin().get().uri(entitlements.formatted(bob.getId())).exchange()
            .expectBody().jsonPath("$.entitlements").isEmpty();

        // Cancelling answers 204; the reads after it show Ann's entitlements emptied, one applied
        // CANCEL change recorded and the status set to CANCELLED.
        admin().post().uri(CONSOLE + "/subscriptions/" + live.getId() + "/cancel").exchange()
            .expectStatus().isNoContent();
        admin().get().uri(entitlements.formatted(ann.getId())).exchange()
            .expectBody().jsonPath("$.entitlements").isEmpty();
        admin().get().uri(CONSOLE + "/subscription-changes?subscriptionId=" + live.getId())
            .exchange().expectStatus().isOk().expectBody()
            .jsonPath("$.length()").isEqualTo(1)
            .jsonPath("$[0].type").isEqualTo("CANCEL")
            .jsonPath("$[0].status").isEqualTo("APPLIED");
        assertThat(subscriptionRepository.findById(live.getId()).block().getStatus())
            .isEqualTo(Subscription.Status.CANCELLED);
        // An unknown id is answered with 400, not 404.
        admin().get().uri(CONSOLE + "/subscriptions/999999").exchange()
            .expectStatus().isBadRequest();
    }

    @Test
    void customerReadsAreOwnedAndWithoutEntitlements() {
        seed("Mail");
        var live = subscription(ann, basic, Subscription.Status.ACTIVE, 1);
        var old = subscription(ann, basic, Subscription.Status.EXPIRED, 1);
        // An unpaid order tied to a pending upgrade to Pro; the customer detail is expected to
        // report it until it is paid.
        var order = orderRepository.save(Order.builder().orderCode("MAIL-1")
            .customerId(ann.getId()).status(Order.OrderStatus.PENDING)
            .paymentStatus(Order.OrderPaymentStatus.UNPAID)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED).build()).block();
        changeRepository.save(SubscriptionChange.builder().subscriptionId(live.getId())
            .type(SubscriptionChange.ChangeType.UPGRADE).status(SubscriptionChange.Status.PENDING)
            .toPlanId(pro.getId()).orderId(order.getId())
            .entitlements(SubscriptionEntitlements.create(Map.of("seats", 9))).build()).block();

        // Ownership is enforced: Bob asking for Ann's subscription gets the not-found problem code
        // instead of her data.
        assertThat(code(queryService.getForCustomer(bob.getId(), live.getId())))
            .isEqualTo("problemDetail.ecommerce.subscription.notFound");
        // The customer view drops entitlements even for the owner.
        assertThat(queryService.getForCustomer(ann.getId(), live.getId()).block().entitlements())
            .isNull();

        var detail = queryService.getDetailForCustomer(ann.getId(), live.getId()).block();
        // Only Basic and MailPro are offered; the plan on the draft variant is left out.
        assertThat(detail.plans()).extracting(SubscriptionPlanResponse::name)
            .containsExactly("Basic", "MailPro");
        // The pending change is shown without its order id or entitlements, while the unpaid order
        // is reported separately with its code and change type.
        assertThat(detail.pendingChange().orderId()).isNull();
        assertThat(detail.pendingChange().entitlements()).isNull();
        assertThat(detail.unpaidRelatedOrder().orderCode()).isEqualTo("MAIL-1");
        assertThat(detail.unpaidRelatedOrder().changeType()).isEqualTo("UPGRADE");
        // Once the order is paid, the detail no longer reports an unpaid related order.
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        orderRepository.save(order).block();
        assertThat(queryService.getDetailForCustomer(ann.getId(), live.getId()).block()
            .unpaidRelatedOrder()).isNull();

        // Unlike the other customer reads, the lookup by product keeps entitlements, returning the
        // live subscription's five seats.
        assertThat(queryService.getByCustomerAndProduct(ann.getId(), product.getId()).block()
            .entitlements()).containsEntry("seats", 5);
        // Listing by product returns both of Ann's subscriptions, the live one before the expired
        // one.
        assertThat(queryService.listByCustomerAndProduct(ann.getId(), product.getId()).block())
            .extracting(s -> s.id()).containsExactly(live.getId(), old.getId());
        // The paged customer list, called with null as its second argument, counts both
        // subscriptions and strips entitlements from each.
        var page = queryService.listForCustomer(ann.getId(), null, PageRequest.of(0, 10)).block();
        assertThat(page.getTotalElements()).isEqualTo(2);
        assertThat(page.getContent()).allMatch(s -> s.entitlements() == null);
    }
}
