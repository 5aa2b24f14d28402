/*
 * Holds the data needed to create or update a product, with its spec definition, images, tag ids
 * and variant list. Only `title`, `productType` and `status` are marked required in the schema. Of
 * the variant fields, only `price` is.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import java.math.BigDecimal;
import java.util.List;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The handle must begin and end with a Unicode letter or digit. Underscores and hyphens may appear
 * only in between. For example, "a" and "shoe-2_x" pass, while "-a", "a-" and "a b" fail. Under
 * Bean Validation, a null handle passes both checks, but an empty string fails the pattern.
 */
public record ProductRequest(
    @Pattern(regexp = "^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_\\-]*[\\p{L}\\p{N}])?$",
        message = "Handle can only contain letters, Unicode characters, numbers, "
            + "underscores, and hyphens, and start and end with letters or numbers.")
    @Size(max = 100)
    String handle,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String title,
    String description,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    Product.ProductStatus status,
    String externalLinkUrl,
    String externalLinkButtonText,
    String content,
    List<String> images,
    List<ProductVariantPayload> productVariants,
    List<Long> tagIds
) {

    /**
     * Describes one variant with pricing, inventory limits, shipping data and dimensions. Weights
     * are in grams and sizes in millimetres, as the field names state.
     */
    @Schema(name = "ProductRequestProductVariant")
    public record ProductVariantPayload(
        Long id,
        List<SpecValuePayload> specValues,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) BigDecimal price,
        BigDecimal originalPrice,
        ProductVariant.PricingType pricingType,
        Boolean trackInventory,
        Integer stock,
        Integer maxPerOrder,
        Integer maxPerUser,
        String skuCode,
        String barcode,
        Long shippingProfileId,
        Boolean shippingRequired,
        Integer weightG,
        Integer lengthMm,
        Integer widthMm,
        Integer heightMm,
        String imageUrl,
        ProductVariant.ProductVariantStatus status
    ) {
    }
}
