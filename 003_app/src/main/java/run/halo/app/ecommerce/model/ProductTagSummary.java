/*
 * Reduced id, name and slug view of a ProductTag, used as the tags list inside ProductResponse.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.entity.ProductTag;

/**
 * Compact product tag payload embedded in product responses.
 */
@Builder
public record ProductTagSummary(
    Long id,
    String name,
    String slug
) {

    /**
     * Copies only the three fields; the tag must be non-null because its getters are called
     * directly.
     */
    public static ProductTagSummary from(ProductTag tag) {
        return ProductTagSummary.builder()
            .id(tag.getId())
            .name(tag.getName())
            .slug(tag.getSlug())
            .build();
    }
}
