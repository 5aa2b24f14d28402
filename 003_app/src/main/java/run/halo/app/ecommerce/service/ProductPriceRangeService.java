/*
 * Keeps a product's price range columns (min/max price and original price) in step with its
 * published variants.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

public interface ProductPriceRangeService {

    /**
     * Recomputes and stores the range when subscribed, and emits the product with the new range.
     */
    Mono<Product> refresh(Product product);

    Mono<Product> refresh(Long productId);
}
