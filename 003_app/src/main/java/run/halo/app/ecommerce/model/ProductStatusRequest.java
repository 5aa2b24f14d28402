/*
 * Sets a product's status.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

import run.halo.app.ecommerce.entity.Product;

/**
 * Validation rejects a body without a status, and the OpenAPI schema marks the field as required.
 */
public record ProductStatusRequest(
    @NotNull
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductStatus status
) {
}
