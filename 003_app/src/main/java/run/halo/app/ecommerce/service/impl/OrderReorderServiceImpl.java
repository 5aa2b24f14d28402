/*
 * Re-adds the items of a customer's past order to that customer's cart and reports which items
 * were added and which were skipped, with a reason. reorder fetches the order, then reorderItems
 * batch-loads the referenced variants, their products and any subscription plans into maps. Each
 * item is then checked against those maps in a fixed order before the cart is called. Rejections
 * from the cart service are turned into skip reasons. If no order matches, the result completes
 * empty. An empty item list gives an empty response without any lookups.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.ErrorResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.ConflictException;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.model.OrderItemResponse;
import run.halo.app.ecommerce.model.OrderReorderResponse;
import run.halo.app.ecommerce.model.ReorderSkipReason;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.service.CartService;
import run.halo.app.ecommerce.service.OrderReorderService;
import run.halo.app.ecommerce.service.OrderService;

@Service
@RequiredArgsConstructor
class OrderReorderServiceImpl implements OrderReorderService {

    private final OrderService orderService;
    private final CartService cartService;
    private final ProductVariantRepository productVariantRepository;
    private final ProductRepository productRepository;
    private final SubscriptionPlanRepository subscriptionPlanRepository;

    @Override
    public Mono<OrderReorderResponse> reorder(Long customerId, String orderCode) {
        return orderService.getOrderByCode(customerId, orderCode)
            .flatMap(order -> {
                var orderItems = order.items() == null ? List.<OrderItemResponse>of()
                    : order.items();

                return reorderItems(customerId, orderItems);
            });
    }

    private Mono<OrderReorderResponse> reorderItems(
        Long customerId, List<OrderItemResponse> orderItems
    ) {
        if (CollectionUtils.isEmpty(orderItems)) {
            return Mono.just(new OrderReorderResponse(List.of(), List.of()));
        }

        // A set, so a variant that appears on several lines is loaded once. Null variant ids are
        // left out of the lookup, and their items then fail the variant check as unavailable.
        var variantIds = orderItems.stream()
            .map(OrderItemResponse::productVariantId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());

        return productVariantRepository.findAllById(variantIds)
            .collectMap(ProductVariant::getId)
            .flatMap(variantById -> {
                var productIds = variantById.values().stream()
                    .map(ProductVariant::getProductId)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet());
                var productsMono = productRepository.findAllById(productIds)
                    .collectMap(Product::getId);
                // Plans are looked up by variant id. Any variant that has a plan is treated as a
                // subscription and skipped, even if its product type is not SUBSCRIPTION.
                var plansMono = subscriptionPlanRepository.findByVariantIdIn(variantIds)
                    .collectMap(SubscriptionPlan::getVariantId);

                // Both lookups must finish before any item is processed. concatMap then handles
                // items one at a time, so cart additions run in sequence and the outcomes keep the
                // order's item order.
                return Mono.zip(
                        productsMono,
                        plansMono
                    )
                    .flatMap(tuple -> Flux.fromIterable(orderItems)
                        .concatMap(item -> reorderItem(
                            customerId, item, variantById, tuple.getT1(), tuple.getT2()
                        ))
                        .collectList()
                        .map(this::toResponse)
                    );
            });
    }

    /**
     * The checks run from cheapest to most specific, and the first failure decides the single
     * reported reason. Example: a published variant of a published product, fixed price, no plan,
     * tracked stock 3 and quantity 5 is skipped as INSUFFICIENT_STOCK.
     */
    private Mono<ReorderOutcome> reorderItem(
        Long customerId,
        OrderItemResponse orderItem,
        Map<Long, ProductVariant> variantById,
        Map<Long, Product> productById,
        Map<Long, SubscriptionPlan> planByVariantId
    ) {
        var variantId = orderItem.productVariantId();
        if (orderItem.subscriptionMetadata() != null) {
            return skipped(variantId, ReorderSkipReason.SUBSCRIPTION_NOT_SUPPORTED);
        }

        var variant = variantById.get(variantId);
        if (variant == null
            || !ProductVariant.ProductVariantStatus.PUBLISHED.equals(variant.getStatus())) {
            return skipped(variantId, ReorderSkipReason.VARIANT_UNAVAILABLE);
        }

        var product = productById.get(variant.getProductId());
        if (product == null
            || !Product.ProductStatus.PUBLISHED.equals(product.getStatus())) {
            return skipped(variantId, ReorderSkipReason.PRODUCT_UNAVAILABLE);
        }
        if (Product.ProductType.EXTERNAL.equals(product.getProductType())) {
            return skipped(variantId, ReorderSkipReason.EXTERNAL_PRODUCT);
        }
        if (!ProductVariant.PricingType.FIXED.equals(variant.getPricingType())) {
            return skipped(variantId, ReorderSkipReason.PRICING_NOT_FIXED);
        }
        if (Product.ProductType.SUBSCRIPTION.equals(product.getProductType())
            || planByVariantId.containsKey(variantId)) {
            return skipped(variantId, ReorderSkipReason.SUBSCRIPTION_NOT_SUPPORTED);
        }

        var quantity = orderItem.quantity();
        if (quantity == null || quantity <= 0) {
            return skipped(variantId, ReorderSkipReason.QUANTITY_LIMIT);
        }
        // Stock is compared only when the variant tracks inventory; a null stock then counts as
        // zero available.
        if (Boolean.TRUE.equals(variant.getTrackInventory())
            && (variant.getStock() == null || variant.getStock() < quantity)) {
            return skipped(variantId, ReorderSkipReason.INSUFFICIENT_STOCK);
        }

        // Only BadRequestException and ConflictException become skips. Any other error fails the
        // whole reorder, and earlier items that were already added stay in the cart, since nothing
        // here removes them.
        return cartService.createCartItem(customerId, new CartItemCreateRequest(variantId, quantity))
            .<ReorderOutcome>map(ignored -> new ReorderOutcome(variantId, quantity, null))
            .onErrorResume(BadRequestException.class,
                error -> skipped(variantId, skipReasonOf(error)))
            .onErrorResume(ConflictException.class,
                error -> skipped(variantId, skipReasonOf(error)));
    }

    /**
     * Splits outcomes by whether a skip reason is set; added items carry the quantity, and skipped
     * items carry the reason.
     */
    private OrderReorderResponse toResponse(List<ReorderOutcome> outcomes) {
        var addedItems = outcomes.stream()
            .filter(outcome -> outcome.skipReason() == null)
            .map(outcome -> new OrderReorderResponse.AddedItem(
                outcome.productVariantId(),
                outcome.quantity()
            ))
            .toList();
        var skippedItems = outcomes.stream()
            .filter(outcome -> outcome.skipReason() != null)
            .map(outcome -> new OrderReorderResponse.SkippedItem(
                outcome.productVariantId(),
                outcome.skipReason()
            ))
            .toList();

        return new OrderReorderResponse(addedItems, skippedItems);
    }

    /**
     * Maps the cart service's message code onto a skip reason by substring. The order of checks
     * matters: "productVariant" also contains "product", so it is checked first. For example, a
     * code containing productVariant maps to VARIANT_UNAVAILABLE, while one containing only
     * product maps to PRODUCT_UNAVAILABLE. Codes that match nothing, or are null, fall back to
     * VARIANT_UNAVAILABLE.
     */
    private static ReorderSkipReason skipReasonOf(ErrorResponseException error) {
        var messageCode = error.getDetailMessageCode();
        if (messageCode == null) {
            return ReorderSkipReason.VARIANT_UNAVAILABLE;
        }
        if (messageCode.endsWith("quantityExceedsLimit")
            || messageCode.endsWith("quantityExceedsMaxPerOrder")
            || messageCode.contains("quantityOutOfRange")) {
            return ReorderSkipReason.QUANTITY_LIMIT;
        }
        if (messageCode.contains("subscription")) {
            return ReorderSkipReason.SUBSCRIPTION_NOT_SUPPORTED;
        }
        if (messageCode.endsWith("externalLinkProductNotPurchasable")) {
            return ReorderSkipReason.EXTERNAL_PRODUCT;
        }
        if (messageCode.contains("productVariant")) {
            return ReorderSkipReason.VARIANT_UNAVAILABLE;
        }
        if (messageCode.contains("product")) {
            return ReorderSkipReason.PRODUCT_UNAVAILABLE;
        }
        return ReorderSkipReason.VARIANT_UNAVAILABLE;
    }

    private static Mono<ReorderOutcome> skipped(Long variantId, ReorderSkipReason reason) {
        return Mono.just(new ReorderOutcome(variantId, null, reason));
    }

    /**
     * Exactly one of quantity and skipReason is set: quantity when the cart accepted the item,
     * skipReason when it was skipped.
     */
    private record ReorderOutcome(
        Long productVariantId,
        @Nullable Integer quantity,
        @Nullable ReorderSkipReason skipReason
    ) {
    }
}
