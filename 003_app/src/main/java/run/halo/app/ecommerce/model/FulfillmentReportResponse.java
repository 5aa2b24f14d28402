/*
 * The lines now fulfilled, and the order's fulfillment status after them.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.Order;

public record FulfillmentReportResponse(
    Long orderId,
    List<Long> fulfilledOrderItemIds,
    Order.OrderFulfillmentStatus fulfillmentStatus
) {
}
