/*
 * A subscription plan with the status and price of the variant it sells.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.ProductVariant;

public record SubscriptionPlanResponse(
    Long id,
    Long productId,
    Long variantId,
    String name,
    ProductVariant.ProductVariantStatus variantStatus,
    BigDecimal price
) {
}
