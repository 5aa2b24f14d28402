/*
 * Fulfils order lines (not subscription lines) of a paid order with one method.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import run.halo.app.ecommerce.entity.Fulfillment;

/**
 * Validation requires a method and at least one order item id, and rejects a null id inside the
 * list. The tracking number may be null, or at most 255 characters.
 */
public record FulfillmentRequest(
    @NotNull(message = "{validation.ecommerce.fulfillment.method.notNull}")
    Fulfillment.Method method,
    @NotEmpty(message = "{validation.ecommerce.fulfillment.orderItemIds.notEmpty}")
    List<@NotNull Long> orderItemIds,
    @Size(max = 255, message = "{validation.ecommerce.fulfillment.trackingNumber.size}")
    String trackingNumber
) {
}
