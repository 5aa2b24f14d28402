/*
 * Spring Data R2DBC repository for ProductDescription, with lookups and deletion by product id.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductDescription;

@Repository
public interface ProductDescriptionRepository extends R2dbcRepository<ProductDescription, Long> {

    /**
     * Derived query on the product_id column that emits at most one description for the product,
     * or completes empty when it has none.
     */
    Mono<ProductDescription> findByProductId(Long productId);

    /**
     * Fetches the descriptions of many products in a single IN query, so callers can batch a list
     * instead of asking once per product.
     */
    Flux<ProductDescription> findByProductIdIn(Collection<Long> productIds);

    /**
     * Derived delete by product id that completes without a value once the product's descriptions
     * are removed.
     */
    Mono<Void> deleteByProductId(Long productId);
}
