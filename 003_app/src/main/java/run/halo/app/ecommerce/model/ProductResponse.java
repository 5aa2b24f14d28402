/*
 * Builds the flat product payload sent to clients from a Product entity plus an optional
 * description, image rows, variant rows and tag summaries. The two shorter mapProduct overloads
 * delegate to the five-argument one, filling in a null description and empty lists, so all
 * conversion logic lives in one place. Each variant goes through
 * ProductVariantResponse.toResponse, image rows are reduced to their URLs, and the spec definition
 * is unwrapped from its JSON column. Price ranges are copied from the entity's stored min and max
 * fields, not computed from the variants passed in.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;
import java.util.Optional;

import lombok.Builder;

import org.jspecify.annotations.Nullable;

import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.util.ProductPermalinks;

/**
 * Product response model.
 */
@Builder
public record ProductResponse(
    Long id,
    String handle,
    @Schema(description = "Relative storefront permalink of the product.")
    String permalink,
    String title,
    String description,
    String coverImageUrl,
    Product.ProductType productType,
    List<SpecDefinitionPayload> specDefinition,
    Long categoryId,
    List<Long> relatedProductIds,
    Product.ProductStatus status,
    String externalLinkUrl,
    String externalLinkButtonText,
    Instant createdAt,
    Instant updatedAt,
    String content,
    List<String> images,
    List<ProductTagSummary> tags,
    List<ProductVariantResponse> productVariants,
    BigDecimal minPrice,
    BigDecimal maxPrice,
    BigDecimal minOriginalPrice,
    BigDecimal maxOriginalPrice
) {

    /**
     * With only the entity, the result has null content and empty images, tags and variants, even
     * if such rows exist for the product.
     */
    public static ProductResponse mapProduct(Product item) {
        return mapProduct(item, null, List.of(), List.of(), List.of());
    }

    public static ProductResponse mapProduct(
        Product item,
        @Nullable ProductDescription description,
        List<ProductImage> images,
        List<ProductVariant> variants
    ) {
        return mapProduct(item, description, images, variants, List.of());
    }

    public static ProductResponse mapProduct(
        Product item,
        @Nullable ProductDescription description,
        List<ProductImage> images,
        List<ProductVariant> variants,
        List<ProductTagSummary> tags
    ) {
        // A missing description row gives null content; the entity's own short description field
        // is still copied separately below.
        var content = description == null ? null : description.getContent();
        // The images and variants lists must be non-null; their order is kept, and toList returns
        // unmodifiable lists.
        var imagePayloads = images.stream()
            .map(ProductImage::getImageUrl)
            .toList();
        var variantPayloads = variants.stream()
            .map(ProductVariantResponse::toResponse)
            .toList();
        // A null spec column or null data inside it both yield a null specDefinition rather than
        // an empty list.
        var specDefinition = Optional.ofNullable(item.getSpecDefinition())
            .map(DefaultJsonColumn::getData)
            .map(SpecDefinitionPayload::from)
            .orElse(null);
        // The permalink is derived by ProductPermalinks from the whole entity, and a null tags
        // argument is replaced by an empty list, so callers always see a list there.
        return ProductResponse.builder()
            .id(item.getId())
            .handle(item.getHandle())
            .permalink(ProductPermalinks.of(item))
            .title(item.getTitle())
            .description(item.getDescription())
            .coverImageUrl(item.getCoverImageUrl())
            .productType(item.getProductType())
            .specDefinition(specDefinition)
            .categoryId(item.getCategoryId())
            .relatedProductIds(item.getRelatedProductIds())
            .status(item.getStatus())
            .externalLinkUrl(item.getExternalLinkUrl())
            .externalLinkButtonText(item.getExternalLinkButtonText())
            .createdAt(item.getCreatedAt())
            .updatedAt(item.getUpdatedAt())
            .content(content)
            .images(imagePayloads)
            .tags(tags == null ? List.of() : tags)
            .productVariants(variantPayloads)
            .minPrice(item.getMinPrice())
            .maxPrice(item.getMaxPrice())
            .minOriginalPrice(item.getMinOriginalPrice())
            .maxOriginalPrice(item.getMaxOriginalPrice())
            .build();
    }
}
