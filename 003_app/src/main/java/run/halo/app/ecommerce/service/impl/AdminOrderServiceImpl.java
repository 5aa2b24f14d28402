/*
 * Console side of orders: paging with the console filters, placing an order for a user from
 * product and subscription plan lines, previewing a plan line, reading, paying, cancelling and
 * soft deleting. A line is refused with a BadRequestException naming the reason when its variant
 * or product is not published, the product is an external link, the price is not fixed, or the
 * quantity passes the plan's range, the per-order limit or the tracked stock.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.util.StringUtils.hasText;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminSubscriptionLineResponse;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.OrderShippingAddress;
import run.halo.app.ecommerce.model.ProductVariantSnapshot;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.CustomerService;

/**
 * Console order service that delegates storage and state changes to OrderLifecycle, and adds a
 * batch customer lookup so each response carries its customer.
 */
@Service
@RequiredArgsConstructor
class AdminOrderServiceImpl implements AdminOrderService {

    /**
     * Performs paging, placing, finding, soft deletion, payment, cancellation and the base
     * OrderResponse for this service.
     */
    private final OrderLifecycle lifecycle;

    /**
     * Resolves console filters into the input of lifecycle.page; when it yields nothing,
     * pageOrders ends in its empty default page.
     */
    private final AdminOrderQueries queries;

    /**
     * Describes a subscription plan line for a customer as metadata with trial days, an existing
     * subscription id and a change type.
     */
    private final SubscriptionOrderLines subscriptionLines;

    private final CustomerService customerService;

    private final CustomerRepository customerRepository;

    private final ProductRepository productRepository;

    private final ProductVariantRepository variantRepository;

    private final SubscriptionPlanRepository planRepository;

    /**
     * An unknown username gives an empty page.
     */
    @Override
    public Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable) {
        // Pages the resolved query, then enriches only the page content with customers while
        // keeping the original total, so a page of 20 out of 57 orders still reports 57.
        return queries.resolve(query)
            .flatMap(resolved -> lifecycle.page(resolved, pageable))
            .flatMap(page -> withCustomers(page.getContent())
                .map(content -> (Page<AdminOrderResponse>) new PageImpl<>(content, pageable,
                    page.getTotalElements())))
            .defaultIfEmpty(new PageImpl<>(List.of(), pageable, 0));
    }

    /**
     * Ensures a customer exists for the username, requires it to be active, prices every line,
     * then places the order; blank notes become null and others are trimmed, so "  hi " is stored
     * as "hi".
     */
    @Override
    public Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request) {
        return customerService.ensureCustomerByUserId(request.username())
            .flatMap(customer -> customerService.requireActive(customer.getId()))
            .flatMap(customer -> priceLines(customer.getId(), request.items())
                .flatMap(items -> lifecycle.place(customer.getId(), items,
                    OrderShippingAddress.from(request.shippingAddress()),
                    hasText(request.customerNotes()) ? request.customerNotes().trim() : null)))
            .flatMap(this::toAdminResponse);
    }

    /**
     * Previews a subscription line without placing an order: the variant must exist and have a
     * plan, and the first plan found is used.
     */
    @Override
    public Mono<AdminSubscriptionLineResponse> previewSubscriptionLine(String username,
        Long productVariantId) {
        // An unknown username is not an error here; describe then receives a null customer id. A
        // trial gives a price of zero instead of the variant price.
        return variantRepository.findById(productVariantId)
            .switchIfEmpty(Mono.error(() -> refused("productVariantUnavailable",
                productVariantId)))
            .flatMap(variant -> planRepository.findByVariantIdIn(List.of(productVariantId)).next()
                .switchIfEmpty(Mono.error(() -> refused("notSubscriptionPlan", productVariantId)))
                .flatMap(plan -> customerRepository.findByUserId(username)
                    .map(customer -> Optional.of(customer.getId()))
                    .defaultIfEmpty(Optional.empty())
                    .flatMap(customerId -> subscriptionLines.describe(customerId.orElse(null),
                        plan, variant))
                    .map(metadata -> new AdminSubscriptionLineResponse(plan.getId(),
                        plan.getName(), plan.getProductId(), productVariantId,
                        plan.getMinQuantity(), plan.getMaxQuantity(),
                        metadata.getTrialDays() != null ? BigDecimal.ZERO : variant.getPrice(),
                        metadata.getTrialDays() != null, metadata.getTrialDays(),
                        metadata.getSubscriptionId(), metadata.getChangeType()))));
    }

    /**
     * Reads the order through the lifecycle and adds its customer the same way the paged list
     * does.
     */
    @Override
    public Mono<AdminOrderResponse> getOrderById(Long orderId) {
        return lifecycle.find(orderId).flatMap(this::toAdminResponse);
    }

    @Override
    public Mono<Void> deleteOrder(Long orderId) {
        // Each command first looks the order up through lifecycle.find, then hands it to the
        // lifecycle action; then() drops the result so the caller only sees completion or an
        // error.
        return lifecycle.find(orderId).flatMap(lifecycle::softDelete).then();
    }

    @Override
    public Mono<Void> markOrderAsPaid(Long orderId) {
        return lifecycle.find(orderId).flatMap(lifecycle::markPaid).then();
    }

    @Override
    public Mono<Void> cancelOrder(Long orderId) {
        return lifecycle.find(orderId).flatMap(lifecycle::cancel).then();
    }

    /**
     * Reuses the batch enrichment for a single order by wrapping it in a one-element list and
     * taking that element back.
     */
    private Mono<AdminOrderResponse> toAdminResponse(Order order) {
        return lifecycle.toResponse(order)
            .flatMap(response -> withCustomers(List.of(response)))
            .map(List::getFirst);
    }

    /**
     * Loads every referenced customer in one query and pairs each order with its customer, or with
     * null when the customer id is null or no row is found.
     */
    private Mono<List<AdminOrderResponse>> withCustomers(List<OrderResponse> orders) {
        var customerIds = orders.stream()
            .map(OrderResponse::customerId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        // With no customer ids, the repository call is skipped and an empty map is used instead.
        var customers = customerIds.isEmpty() ? Mono.just(Map.<Long, Customer>of())
            : customerRepository.findAllById(customerIds).collectMap(Customer::getId);
        return customers.map(byId -> orders.stream()
            .map(order -> {
                var customer = byId.get(order.customerId());
                return new AdminOrderResponse(order,
                    customer == null ? null : CustomerResponse.toResponse(customer));
            })
            .toList());
    }

    /**
     * Prices all lines with three batched lookups: variants and plans by the de-duplicated variant
     * ids, then the products of the variants that were found.
     */
    private Mono<List<OrderItem>> priceLines(Long customerId,
        List<AdminOrderCreateRequest.Line> lines) {
        var variantIds = lines.stream()
            .map(AdminOrderCreateRequest.Line::productVariantId)
            .collect(Collectors.toSet());
        // Plans are keyed by variant id, so when one variant has several plans, the one collected
        // last is kept.
        return Mono.zip(variantRepository.findAllById(variantIds).collectMap(ProductVariant::getId),
                planRepository.findByVariantIdIn(variantIds)
                    .collectMap(SubscriptionPlan::getVariantId))
            .flatMap(tuple -> productRepository.findAllById(tuple.getT1().values().stream()
                    .map(ProductVariant::getProductId)
                    .collect(Collectors.toSet()))
                .collectMap(Product::getId)
                .flatMap(products -> Flux.fromIterable(lines)
                    .concatMap(line -> priceLine(customerId, line, tuple.getT1(), products,
                        tuple.getT2()))
                    .collectList()));
    }

    /**
     * Checks run in a fixed order: variant published, product published, product not external,
     * fixed price present; the first that fails refuses the line.
     */
    private Mono<OrderItem> priceLine(Long customerId, AdminOrderCreateRequest.Line line,
        Map<Long, ProductVariant> variants, Map<Long, Product> products,
        Map<Long, SubscriptionPlan> plans) {
        var variantId = line.productVariantId();
        var quantity = line.quantity();
        var variant = variants.get(variantId);
        if (variant == null
            || variant.getStatus() != ProductVariant.ProductVariantStatus.PUBLISHED) {
            return Mono.error(refused("productVariantUnavailable", variantId));
        }
        var product = products.get(variant.getProductId());
        if (product == null || product.getStatus() != Product.ProductStatus.PUBLISHED) {
            return Mono.error(refused("productUnavailable", variantId));
        }
        if (product.getProductType() == Product.ProductType.EXTERNAL) {
            return Mono.error(refused("externalProductNotPurchasable", variantId));
        }
        if (variant.getPricingType() != ProductVariant.PricingType.FIXED
            || variant.getPrice() == null) {
            return Mono.error(refused("pricingNotFixed", variantId));
        }
        var item = OrderItem.builder()
            .productId(product.getId())
            .productVariantId(variantId)
            .itemTitle(product.getTitle())
            .quantity(quantity)
            .productVariantSnapshot(new ProductVariantSnapshot(product.getTitle(),
                variant.getSpecValues() == null ? null : variant.getSpecValues().getData(),
                variant.getPrice(), variant.getSkuCode(), variant.getImageUrl()));
        // A plan line is bounded only by the plan's minimum and maximum, and returns before the
        // per-order and stock checks; with min 1 and max 5, a quantity of 6 is refused.
        var plan = plans.get(variantId);
        if (plan != null) {
            if (plan.getMinQuantity() != null && quantity < plan.getMinQuantity()
                || plan.getMaxQuantity() != null && quantity > plan.getMaxQuantity()) {
                return Mono.error(refused("subscriptionQuantityOutOfRange", variantId));
            }
            return subscriptionLines.describe(customerId, plan, variant)
                .map(metadata -> {
                    // A trial makes both the unit price and the total zero; otherwise the total is
                    // the variant price times the quantity.
                    var unitPrice = metadata.getTrialDays() != null ? BigDecimal.ZERO
                        : variant.getPrice();
                    return item.unitPrice(unitPrice)
                        .totalAmount(unitPrice.multiply(BigDecimal.valueOf(quantity)))
                        .subscriptionMetadata(metadata)
                        .build();
                });
        }
        // With maxPerOrder 3, a quantity of 4 is refused; a null limit means no cap.
        if (variant.getMaxPerOrder() != null && quantity > variant.getMaxPerOrder()) {
            return Mono.error(refused("quantityExceedsMaxPerOrder", variantId));
        }
        // Stock is checked only when inventory tracking is TRUE, and a null stock counts as none,
        // so stock 2 with quantity 3 is refused.
        if (Boolean.TRUE.equals(variant.getTrackInventory())
            && (variant.getStock() == null || variant.getStock() < quantity)) {
            return Mono.error(refused("insufficientStock", variantId));
        }
        // The total is the unit price times the quantity, for example 9.90 × 3 = 29.70.
        return Mono.just(item.unitPrice(variant.getPrice())
            .totalAmount(variant.getPrice().multiply(BigDecimal.valueOf(quantity)))
            .build());
    }

    /**
     * Builds the message key from the reason, with the variant id as its argument; reason
     * insufficientStock for variant 7 gives problemDetail.ecommerce.order.insufficientStock and
     * "Product variant 7 cannot be ordered: insufficientStock".
     */
    private static BadRequestException refused(String reason, Long variantId) {
        return new BadRequestException("problemDetail.ecommerce.order." + reason,
            new Object[] {variantId},
            "Product variant " + variantId + " cannot be ordered: " + reason);
    }
}
