/*
 * One line of an order: the variant, quantity and prices, the variant as ordered, the subscription
 * metadata of a subscription line, and when the line was fulfilled.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import run.halo.app.ecommerce.entity.OrderItem;

public record OrderItemResponse(
    Long id,
    Long orderId,
    Long productId,
    Long productVariantId,
    String itemTitle,
    Integer quantity,
    BigDecimal unitPrice,
    BigDecimal totalAmount,
    ProductVariantSnapshot productVariantSnapshot,
    SubscriptionLineMetadata subscriptionMetadata,
    Instant fulfilledAt
) {

    public static OrderItemResponse from(OrderItem item) {
        return new OrderItemResponse(item.getId(), item.getOrderId(), item.getProductId(),
            item.getProductVariantId(), item.getItemTitle(), item.getQuantity(),
            item.getUnitPrice(), item.getTotalAmount(), item.getProductVariantSnapshot(),
            item.getSubscriptionMetadata(), item.getFulfilledAt());
    }
}
