package run.halo.app.ecommerce;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.ecommerce.CustomerAddressTests.code;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionChange;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderReorderResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.model.ReorderSkipReason;
import run.halo.app.ecommerce.model.SubscriptionEntitlements;
import run.halo.app.ecommerce.model.SubscriptionLineMetadata;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.OrderReorderService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.extension.Metadata;

/**
 * Console and customer order flows and reorder, through the order services (their routers also
 * need the payment and fulfillment services).
 */
@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///order-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/order-tests"})
class OrderTests {

    @Autowired
    AdminOrderService adminOrders;

    @Autowired
    OrderService orders;

    @Autowired
    OrderTimelineService timeline;

    @Autowired
    OrderReorderService reorderService;

    @Autowired
    UserService userService;

    @Autowired
    ProductRepository productRepository;

    @Autowired
    ProductVariantRepository variantRepository;

    @Autowired
    SubscriptionPlanRepository planRepository;

    @Autowired
    SubscriptionRepository subscriptionRepository;

    @Autowired
    CustomerRepository customerRepository;

    @Autowired
    OrderRepository orderRepository;

    @Autowired
    OrderItemRepository itemRepository;

    @Autowired
    CartItemRepository cartRepository;

    static final Pageable PAGE = PageRequest.of(0, 20, Sort.by("id").descending());

    Product physical;
    Product external;
    ProductVariant tracked;
    ProductVariant plain;
    ProductVariant draft;
    ProductVariant inquiry;
    ProductVariant externalVariant;
    ProductVariant planVariant;

    /**
     * A physical product (tracked stock 10, at most 5 per order; untracked; draft; inquiry
     * priced), an external link product, and a subscription product whose plan has a 7-day trial
     * and 1 to 3 seats.
     */
    void seed(String prefix, String... users) {
        for (var name : users) {
            var user = new User();
            user.setMetadata(new Metadata());
            user.getMetadata().setName(name);
            user.setSpec(new User.UserSpec());
            user.getSpec().setDisplayName(name);
            userService.createUser(user, Set.of()).block();
        }
        physical = product(prefix + "Kettle", Product.ProductType.PHYSICAL);
        tracked = variant(physical, "5", true, 10, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        plain = variant(physical, "7", false, 0, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        draft = variant(physical, "1", false, 0, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.DRAFT);
        inquiry = variant(physical, "1", false, 0, ProductVariant.PricingType.INQUIRY,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        external = product(prefix + "Link", Product.ProductType.EXTERNAL);
        externalVariant = variant(external, "1", false, 0, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
        var cloud = product(prefix + "Cloud", Product.ProductType.SUBSCRIPTION);
        planVariant = variant(cloud, "20", false, 0, ProductVariant.PricingType.FIXED,
            ProductVariant.ProductVariantStatus.PUBLISHED);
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

    ProductVariant variant(Product product, String price, boolean track, int stock,
        ProductVariant.PricingType pricing, ProductVariant.ProductVariantStatus status) {
        var variant = new ProductVariant();
        variant.setProductId(product.getId());
        variant.setPrice(new BigDecimal(price));
        variant.setPricingType(pricing);
        variant.setTrackInventory(track);
        variant.setStock(stock);
        variant.setMaxPerOrder(track ? 5 : null);
        variant.setStatus(status);
        return variantRepository.save(variant).block();
    }

    AdminOrderResponse order(String username, AdminOrderCreateRequest.Line... lines) {
        return adminOrders.createOrder(new AdminOrderCreateRequest(username, List.of(lines),
            new UserAddressUpsertRequest("Ole", "K", "1", "P", "C", "D", "Street 1", null),
            " fragile ")).block();
    }

    static AdminOrderCreateRequest.Line line(ProductVariant variant, int quantity) {
        return new AdminOrderCreateRequest.Line(variant.getId(), quantity);
    }

    long count(AdminOrderQuery.AdminOrderQueryBuilder query) {
        return adminOrders.pageOrders(query.build(), PAGE).block().getTotalElements();
    }

    int stock(ProductVariant variant) {
        return variantRepository.findById(variant.getId()).block().getStock();
    }

    @Test
    void consolePlacesListsPaysCancelsAndDeletesOrders() {
        seed("C", "olga", "pete");
        var goods = order("olga", line(tracked, 2), line(plain, 1));
        assertThat(goods.customer().userId()).isEqualTo("olga");
        assertThat(goods.order().payableAmount()).isEqualByComparingTo("17");
        assertThat(goods.order().items()).hasSize(2);
        assertThat(goods.order().customerNotes()).isEqualTo("fragile");
        assertThat(goods.order().shippingAddress().getStreetAddress()).isEqualTo("Street 1");
        assertThat(stock(tracked)).isEqualTo(8);

        // A first subscription gets the trial: nothing to pay now, seats on payment.
        var preview = adminOrders.previewSubscriptionLine("pete", planVariant.getId()).block();
        assertThat(preview.trialEligible()).isTrue();
        assertThat(preview.unitPrice()).isEqualByComparingTo("0");
        assertThat(preview.maxQuantity()).isEqualTo(3);
        var sub = order("olga", line(planVariant, 2));
        assertThat(sub.order().payableAmount()).isEqualByComparingTo("0");
        assertThat(sub.order().items().getFirst().subscriptionMetadata().getChangeType())
            .isEqualTo(SubscriptionChange.ChangeType.NEW);
        adminOrders.markOrderAsPaid(sub.order().id()).block();
        var olga = customerRepository.findByUserId("olga").block();
        var subscription = subscriptionRepository.findAll()
            .filter(s -> s.getCustomerId().equals(olga.getId())).blockFirst();
        assertThat(subscription.getStatus()).isEqualTo(Subscription.Status.TRIALING);
        assertThat(subscription.getQuantity()).isEqualTo(2);
        assertThat(subscription.getEffectiveEntitlements().getData()).containsEntry("seats", 3);
        // Ordering the plan again renews the live subscription, at the full price.
        preview = adminOrders.previewSubscriptionLine("olga", planVariant.getId()).block();
        assertThat(preview.activeSubscriptionId()).isEqualTo(subscription.getId());
        assertThat(preview.changeType()).isEqualTo(SubscriptionChange.ChangeType.RENEWAL);
        assertThat(preview.unitPrice()).isEqualByComparingTo("20");
        assertThat(code(adminOrders.markOrderAsPaid(sub.order().id())))
            .isEqualTo("problemDetail.ecommerce.order.cannotMarkPaid");

        adminOrders.cancelOrder(goods.order().id()).block();
        assertThat(stock(tracked)).isEqualTo(10);
        assertThat(code(adminOrders.cancelOrder(sub.order().id())))
            .isEqualTo("problemDetail.ecommerce.order.cannotCancel");
        timeline.addAdminNote(goods.order().id(), new OrderTimelineNoteRequest(" call ")).block();
        assertThat(timeline.listByOrderId(goods.order().id()).collectList().block())
            .extracting(AdminOrderTimelineResponse::type)
            .containsExactly(OrderTimeline.EventType.CREATED, OrderTimeline.EventType.CANCELLED,
                OrderTimeline.EventType.NOTE);

        // Filters are ANDed; the keyword is an order code prefix; the username picks the customer.
        var code = goods.order().orderCode();
        assertThat(count(AdminOrderQuery.builder().keyword(code.substring(0, 10))
            .username("olga"))).isEqualTo(2);
        assertThat(count(AdminOrderQuery.builder().orderCode(code))).isEqualTo(1);
        assertThat(count(AdminOrderQuery.builder().username("nobody"))).isZero();
        assertThat(count(AdminOrderQuery.builder().username("olga")
            .statuses(List.of(Order.OrderStatus.CANCELLED)))).isEqualTo(1);
        assertThat(count(AdminOrderQuery.builder().username("olga")
            .paymentStatuses(List.of(Order.OrderPaymentStatus.PAID)))).isEqualTo(1);
        assertThat(count(AdminOrderQuery.builder().productId(physical.getId()))).isEqualTo(1);
        assertThat(count(AdminOrderQuery.builder().username("olga")
            .productTypes(List.of(Product.ProductType.SUBSCRIPTION)))).isEqualTo(1);
        var now = Instant.now();
        assertThat(count(AdminOrderQuery.builder().username("olga").startDate(now))).isZero();
        assertThat(count(AdminOrderQuery.builder().username("olga").endDate(now))).isEqualTo(2);
        assertThat(code(adminOrders.pageOrders(AdminOrderQuery.builder().startDate(now)
            .endDate(now.minusSeconds(1)).build(), PAGE)))
            .isEqualTo("problemDetail.ecommerce.order.invalidDateRange");
        assertThat(code(adminOrders.pageOrders(AdminOrderQuery.builder().build(),
            PageRequest.of(0, 5, Sort.by("title")))))
            .isEqualTo("problemDetail.ecommerce.order.invalidSort");

        assertThat(adminOrders.getOrderById(sub.order().id()).block().order().paymentStatus())
            .isEqualTo(Order.OrderPaymentStatus.PAID);
        adminOrders.deleteOrder(goods.order().id()).block();
        assertThat(code(adminOrders.getOrderById(goods.order().id())))
            .isEqualTo("problemDetail.ecommerce.order.notFound");
        assertThat(count(AdminOrderQuery.builder().username("olga"))).isEqualTo(1);
    }

    @Test
    void linesThatCannotBeOrderedAreRefused() {
        seed("R", "rita");
        var refusals = Map.of(
            "productVariantUnavailable", line(draft, 1),
            "pricingNotFixed", line(inquiry, 1),
            "externalProductNotPurchasable", line(externalVariant, 1),
            "quantityExceedsMaxPerOrder", line(tracked, 6),
            "subscriptionQuantityOutOfRange", line(planVariant, 4));
        refusals.forEach((reason, line) -> assertThat(code(adminOrders.createOrder(
            new AdminOrderCreateRequest("rita", List.of(line), null, null))))
            .isEqualTo("problemDetail.ecommerce.order." + reason));
        tracked.setStock(1);
        variantRepository.save(tracked).block();
        assertThat(code(adminOrders.createOrder(new AdminOrderCreateRequest("rita",
            List.of(line(tracked, 2)), null, null))))
            .isEqualTo("problemDetail.ecommerce.order.insufficientStock");
        assertThat(code(adminOrders.createOrder(new AdminOrderCreateRequest("ghost",
            List.of(line(plain, 1)), null, null))))
            .isEqualTo("problemDetail.ecommerce.customer.userNotFound");
    }

    @Test
    void customersSeeReceiveAndCancelTheirOwnOrders() {
        seed("U", "uma", "ugo");
        var first = order("uma", line(plain, 1)).order();
        var second = order("uma", line(plain, 2)).order();
        var uma = first.customerId();
        var ugo = order("ugo", line(plain, 1)).order().customerId();

        var page = orders.pageOrdersByCustomerId(uma, new OrderService.OrderUcQuery(null, null),
            PAGE).block();
        assertThat(page.getContent()).extracting(o -> o.id())
            .containsExactly(second.id(), first.id());
        assertThat(orders.getOrderByCode(uma, first.orderCode()).block().items()).hasSize(1);
        assertThat(code(orders.getOrderByCode(ugo, first.orderCode())))
            .isEqualTo("problemDetail.ecommerce.order.notFound");
        assertThat(code(orders.cancelOrder(ugo, first.orderCode())))
            .isEqualTo("problemDetail.ecommerce.order.notFound");

        orders.cancelOrder(uma, first.orderCode()).block();
        assertThat(orders.pageOrdersByCustomerId(uma, new OrderService.OrderUcQuery(
            second.orderCode(), List.of(Order.OrderStatus.PENDING)), PAGE).block()
            .getTotalElements()).isEqualTo(1);

        // Receipt is confirmed only once the paid order is fulfilled.
        adminOrders.markOrderAsPaid(second.id()).block();
        assertThat(code(orders.markOrderAsReceived(uma, second.orderCode())))
            .isEqualTo("problemDetail.ecommerce.order.cannotMarkReceived");
        var stored = orderRepository.findById(second.id()).block();
        stored.setFulfillmentStatus(Order.OrderFulfillmentStatus.FULFILLED);
        orderRepository.save(stored).block();
        orders.markOrderAsReceived(uma, second.orderCode()).block();
        var received = orders.getOrderByCode(uma, second.orderCode()).block();
        assertThat(received.status()).isEqualTo(Order.OrderStatus.COMPLETED);
        assertThat(received.confirmAt()).isNotNull();
    }

    @Test
    void reorderAddsPurchasableLinesAndNamesWhySkipped() {
        seed("O", "otto");
        var placed = order("otto", line(tracked, 2), line(plain, 1)).order();
        var customerId = placed.customerId();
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
            item.setOrderId(placed.id());
            itemRepository.save(item).block();
        }

        var result = reorderService.reorder(customerId, placed.orderCode()).block();
        assertThat(result.added()).extracting(OrderReorderResponse.AddedItem::productVariantId,
                OrderReorderResponse.AddedItem::quantity)
            .containsExactly(org.assertj.core.groups.Tuple.tuple(tracked.getId(), 2),
                org.assertj.core.groups.Tuple.tuple(plain.getId(), 1));
        // The cart then holds 2 + 4 of the variant limited to 5 per order.
        assertThat(result.skipped()).extracting(OrderReorderResponse.SkippedItem::reason)
            .containsExactly(ReorderSkipReason.SUBSCRIPTION_NOT_SUPPORTED,
                ReorderSkipReason.VARIANT_UNAVAILABLE, ReorderSkipReason.EXTERNAL_PRODUCT,
                ReorderSkipReason.PRICING_NOT_FIXED, ReorderSkipReason.QUANTITY_LIMIT,
                ReorderSkipReason.INSUFFICIENT_STOCK, ReorderSkipReason.QUANTITY_LIMIT);
        assertThat(cartRepository.findByCustomerIdAndProductVariantId(customerId, tracked.getId())
            .block().getQuantity()).isEqualTo(2);
    }
}
