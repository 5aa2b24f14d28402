/*
 * Replaces a product's specification attributes and its variant list.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

public record ProductSpecificationsRequest(
    List<SpecDefinitionPayload> specDefinition,
    List<ProductRequest.ProductVariantPayload> productVariants
) {
}
