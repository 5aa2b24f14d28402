/*
 * Splits a bulk product operation's outcome into succeeded ids and failed ids, each with a reason.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record ProductBulkResult(
    List<Long> succeeded,
    List<FailedItem> failed
) {
    @Schema(name = "ProductBulkFailedItem")
    public record FailedItem(Long id, String reason) {
    }
}
