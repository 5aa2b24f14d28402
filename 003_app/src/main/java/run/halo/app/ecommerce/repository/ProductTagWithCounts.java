package run.halo.app.ecommerce.repository;

import java.time.Instant;

/**
 * Row projection that joins product tags with aggregated product counts.
 *
 * @param id tag ID
 * @param name tag name
 * @param slug tag slug
 * @param createdAt creation timestamp
 * @param updatedAt update timestamp
 * @param productCount total associated products
 * @param publishedProductCount total associated published products
 */
public record ProductTagWithCounts(
    Long id,
    String name,
    String slug,
    Instant createdAt,
    Instant updatedAt,
    long productCount,
    long publishedProductCount) {
}
