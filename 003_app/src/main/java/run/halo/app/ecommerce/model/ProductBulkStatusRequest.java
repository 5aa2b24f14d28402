/*
 * Sets one status on many products at once. Validation rejects a missing or empty id list, more
 * than 100 ids, null or non-positive ids, and a null status.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

import run.halo.app.ecommerce.entity.Product;

public record ProductBulkStatusRequest(
    @NotNull
    @Size(min = 1, max = 100)
    List<@NotNull @Positive Long> ids,
    @NotNull
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductStatus status
) {
}
