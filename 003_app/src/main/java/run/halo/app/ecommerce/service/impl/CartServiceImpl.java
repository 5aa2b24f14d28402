/*
 * Adds variants to a customer's cart. A variant is refused, with a BadRequestException whose
 * detail code names the reason, when the quantity is not positive, the variant or its product is
 * not published, the product is an external link or a subscription, the price is not fixed, or the
 * cart quantity would pass the per-order limit or the tracked stock.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CartItemCreateRequest;
import run.halo.app.ecommerce.repository.CartItemRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.service.CartService;

@Service
@RequiredArgsConstructor
class CartServiceImpl implements CartService {

    private static final String CODE = "problemDetail.ecommerce.cart.";

    private final CartItemRepository cartItemRepository;

    private final ProductVariantRepository variantRepository;

    private final ProductRepository productRepository;

    private final SubscriptionPlanRepository planRepository;

    @Override
    public Mono<CartItem> createCartItem(Long customerId, CartItemCreateRequest request) {
        var variantId = request.productVariantId();
        var quantity = request.quantity();
        // A null or non-positive quantity is refused before any repository call, so a bad request
        // never reads the variant, the product or the cart.
        if (quantity == null || quantity < 1) {
            return Mono.error(refused("quantityOutOfRange", variantId));
        }
        // Mono.justOrEmpty turns a null variant id into an empty Mono, so a null id, an unknown id
        // and an unpublished variant all end in the same productVariantUnavailable error.
        return Mono.justOrEmpty(variantId)
            .flatMap(variantRepository::findById)
            .filter(variant -> variant.getStatus() == ProductVariant.ProductVariantStatus.PUBLISHED)
            .switchIfEmpty(Mono.error(() -> refused("productVariantUnavailable", variantId)))
            .flatMap(variant -> productRepository.findById(variant.getProductId())
                .filter(product -> product.getStatus() == Product.ProductStatus.PUBLISHED)
                .switchIfEmpty(Mono.error(() -> refused("productUnavailable", variantId)))
                .flatMap(product -> planRepository.findByVariantIdIn(List.of(variantId))
                    .hasElements()
                    .flatMap(hasPlan -> {
                        // The checks run in a fixed order, so a variant that fails several gets
                        // only the first reason; for example, an external product with a plan is
                        // refused as externalLinkProductNotPurchasable, not
                        // subscriptionNotSupported.
                        if (product.getProductType() == Product.ProductType.EXTERNAL) {
                            return Mono.error(refused("externalLinkProductNotPurchasable",
                                variantId));
                        }
                        if (hasPlan || product.getProductType() == Product.ProductType.SUBSCRIPTION) {
                            return Mono.error(refused("subscriptionNotSupported", variantId));
                        }
                        // Only a fixed, non-null price is accepted, so the cart never holds a
                        // variant without a definite unit amount.
                        if (variant.getPricingType() != ProductVariant.PricingType.FIXED
                            || variant.getPrice() == null) {
                            return Mono.error(refused("productVariantPriceNotFixed", variantId));
                        }
                        return addToCart(customerId, variant, quantity);
                    })));
    }

    /**
     * Limits are checked against the merged total, not the added amount. For example, with 3
     * already in the cart, adding 2 and a maxPerOrder of 4 gives a total of 5, which is refused.
     */
    private Mono<CartItem> addToCart(Long customerId, ProductVariant variant, int quantity) {
        var now = Instant.now();
        // When the customer has no line for this variant, a new unsaved item with quantity 0 takes
        // its place, so the same arithmetic covers both a first add and a repeat add.
        return cartItemRepository.findByCustomerIdAndProductVariantId(customerId, variant.getId())
            .defaultIfEmpty(CartItem.builder()
                .customerId(customerId)
                .productVariantId(variant.getId())
                .quantity(0)
                .createdAt(now)
                .build())
            .flatMap(item -> {
                var total = item.getQuantity() + quantity;
                if (variant.getMaxPerOrder() != null && total > variant.getMaxPerOrder()) {
                    return Mono.error(refused("quantityExceedsMaxPerOrder", variant.getId()));
                }
                // Stock is checked only when trackInventory is exactly TRUE; a null flag counts as
                // untracked. A tracked variant with null stock refuses every quantity, and with
                // stock 5 a total of 5 passes while 6 fails.
                if (Boolean.TRUE.equals(variant.getTrackInventory())
                    && (variant.getStock() == null || variant.getStock() < total)) {
                    return Mono.error(refused("quantityExceedsLimit", variant.getId()));
                }
                // The one timestamp from above serves as both createdAt of a new item and
                // updatedAt, so a first add has equal created and updated times.
                item.setQuantity(total);
                item.setUpdatedAt(now);
                return cartItemRepository.save(item);
            });
    }

    /**
     * The variant id is the only message argument, and the code is CODE plus the reason, for
     * example problemDetail.ecommerce.cart.quantityOutOfRange.
     */
    private static BadRequestException refused(String reason, Long variantId) {
        return new BadRequestException(CODE + reason, new Object[] {variantId},
            "Product variant " + variantId + " cannot be added to the cart: " + reason);
    }
}
