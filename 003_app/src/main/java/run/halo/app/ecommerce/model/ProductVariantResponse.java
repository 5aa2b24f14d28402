/*
 * A variant as the clients see it; the names follow ProductRequest.ProductVariantPayload so a
 * variant can be sent back by id.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ProductVariant;

/**
 * The builder is what toResponse uses. Each component is set by name, so adding a component only
 * needs one more builder call and cannot shift the others.
 */
@Builder
public record ProductVariantResponse(
    Long id,
    Long productId,
    List<ProductVariant.SpecValue> specValues,
    BigDecimal price,
    BigDecimal originalPrice,
    ProductVariant.PricingType pricingType,
    Boolean trackInventory,
    Integer stock,
    Integer maxPerOrder,
    Integer maxPerUser,
    String skuCode,
    String barcode,
    Boolean shippingRequired,
    Integer weightG,
    Integer lengthMm,
    Integer widthMm,
    Integer heightMm,
    String imageUrl,
    ProductVariant.ProductVariantStatus status
) {

    public static ProductVariantResponse toResponse(ProductVariant variant) {
        // specValues is unwrapped from the entity's SpecValues JSON column. A variant with no
        // column value gives null rather than an empty list, so clients must handle a missing
        // field. shippingRequired comes from getIsShippingRequired, so the response name differs
        // from the entity's. Every other component copies the getter of the same name unchanged,
        // with stock, limits and dimensions left as stored even when null.
        return ProductVariantResponse.builder()
            .id(variant.getId())
            .productId(variant.getProductId())
            .specValues(variant.getSpecValues() == null ? null : variant.getSpecValues().getData())
            .price(variant.getPrice())
            .originalPrice(variant.getOriginalPrice())
            .pricingType(variant.getPricingType())
            .trackInventory(variant.getTrackInventory())
            .stock(variant.getStock())
            .maxPerOrder(variant.getMaxPerOrder())
            .maxPerUser(variant.getMaxPerUser())
            .skuCode(variant.getSkuCode())
            .barcode(variant.getBarcode())
            .shippingRequired(variant.getIsShippingRequired())
            .weightG(variant.getWeightG())
            .lengthMm(variant.getLengthMm())
            .widthMm(variant.getWidthMm())
            .heightMm(variant.getHeightMm())
            .imageUrl(variant.getImageUrl())
            .status(variant.getStatus())
            .build();
    }
}
