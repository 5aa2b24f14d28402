/*
 * Subscription lines of an order that an external system has delivered, with its note for the
 * order's timeline.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

public record FulfillmentReportRequest(
    @NotEmpty(message = "{validation.ecommerce.fulfillment.orderItemIds.notEmpty}")
    List<@NotNull Long> orderItemIds,
    @Size(max = 2048, message = "{validation.ecommerce.fulfillment.note.size}")
    String note
) {
}
