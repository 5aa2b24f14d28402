package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import org.jspecify.annotations.Nullable;

/**
 * Request to move a product category under {@code parentId}, placed before {@code beforeId}.
 */
@Schema(name = "ProductCategoryPositionRequest")
public record ProductCategoryPositionRequest(
    @Nullable Long parentId,
    @Nullable Long beforeId
) {
}
