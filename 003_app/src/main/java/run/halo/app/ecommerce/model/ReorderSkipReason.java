/*
 * Lists why an order item is left out when reordering, covering missing products or variants,
 * external or subscription items, unfixed pricing, stock and quantity limits.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Reason why an order item is skipped during reorder.
 */
@Schema(description = "再次购买时跳过订单项的原因")
public enum ReorderSkipReason {
    PRODUCT_UNAVAILABLE,
    VARIANT_UNAVAILABLE,
    EXTERNAL_PRODUCT,
    PRICING_NOT_FIXED,
    SUBSCRIPTION_NOT_SUPPORTED,
    INSUFFICIENT_STOCK,
    QUANTITY_LIMIT
}
