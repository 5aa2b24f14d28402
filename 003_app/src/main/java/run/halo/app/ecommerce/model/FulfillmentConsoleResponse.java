/*
 * A fulfillment as the console shows it: the order, the method, the tracking number and the order
 * lines it delivered.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import run.halo.app.ecommerce.entity.Fulfillment;

public record FulfillmentConsoleResponse(
    Long id,
    Long orderId,
    Fulfillment.Method method,
    String trackingNumber,
    List<Long> orderItemIds,
    Instant createdAt
) {

    public static FulfillmentConsoleResponse from(Fulfillment fulfillment,
        List<Long> orderItemIds) {
        return new FulfillmentConsoleResponse(fulfillment.getId(), fulfillment.getOrderId(),
            fulfillment.getMethod(), fulfillment.getTrackingNumber(), orderItemIds,
            fulfillment.getCreatedAt());
    }
}
