/*
 * Tag record with two product totals: all linked products and published ones, plus timestamps.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

@Builder
public record ProductTagResponse(
    Long id,
    String name,
    String slug,
    long productCount,
    long publishedProductCount,
    Instant createdAt,
    Instant updatedAt
) {
}
