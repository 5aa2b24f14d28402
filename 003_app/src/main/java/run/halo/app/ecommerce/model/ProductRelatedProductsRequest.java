/*
 * Replaces a product's list of related products. The list order matters, and a null
 * `bidirectional` is documented as meaning false.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record ProductRelatedProductsRequest(
    @Schema(description = "Ordered related product ids. Empty or null clears the selection.")
    List<Long> productIds,
    @Schema(description = "Mirror additions and removals onto the affected products. Defaults to false.")
    Boolean bidirectional
) {
}
