/*
 * A fulfillment as the customer sees it in the user centre: the console view without the order id.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import run.halo.app.ecommerce.entity.Fulfillment;

public record FulfillmentUcResponse(
    Long id,
    Fulfillment.Method method,
    String trackingNumber,
    List<Long> orderItemIds,
    Instant createdAt
) {

    public static FulfillmentUcResponse from(FulfillmentConsoleResponse fulfillment) {
        return new FulfillmentUcResponse(fulfillment.id(), fulfillment.method(),
            fulfillment.trackingNumber(), fulfillment.orderItemIds(), fulfillment.createdAt());
    }
}
