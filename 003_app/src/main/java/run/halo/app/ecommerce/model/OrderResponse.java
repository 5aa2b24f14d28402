/*
 * An order with its states, amounts, shipping address and notes, timestamps and lines.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import run.halo.app.ecommerce.entity.Order;

/**
 * Mirrors the Order entity field for field. The lines come in as a separate list and are not read
 * from the entity, so a response can carry only the lines the caller chose to load.
 */
public record OrderResponse(
    Long id,
    String orderCode,
    Long customerId,
    Order.OrderStatus status,
    Order.OrderPaymentStatus paymentStatus,
    Order.OrderFulfillmentStatus fulfillmentStatus,
    Order.RefundStatus refundStatus,
    BigDecimal subtotalAmount,
    BigDecimal discountAmount,
    BigDecimal shippingAmount,
    BigDecimal totalAmount,
    BigDecimal payableAmount,
    BigDecimal paidAmount,
    OrderShippingAddress shippingAddress,
    String customerNotes,
    Instant paidAt,
    Instant fulfilledAt,
    Instant confirmAt,
    Instant createdAt,
    Instant updatedAt,
    List<OrderItemResponse> items
) {

    public static OrderResponse from(Order order, List<OrderItemResponse> items) {
        // The arguments are positional, and many share a type: six BigDecimal amounts and five
        // Instant timestamps. Swapping two of them still compiles, so any change here must keep
        // the exact record component order. The items list is passed through unchanged.
        return new OrderResponse(order.getId(), order.getOrderCode(), order.getCustomerId(),
            order.getStatus(), order.getPaymentStatus(), order.getFulfillmentStatus(),
            order.getRefundStatus(), order.getSubtotalAmount(), order.getDiscountAmount(),
            order.getShippingAmount(), order.getTotalAmount(), order.getPayableAmount(),
            order.getPaidAmount(), order.getShippingAddress(), order.getCustomerNotes(),
            order.getPaidAt(), order.getFulfilledAt(), order.getConfirmAt(), order.getCreatedAt(),
            order.getUpdatedAt(), items);
    }
}
