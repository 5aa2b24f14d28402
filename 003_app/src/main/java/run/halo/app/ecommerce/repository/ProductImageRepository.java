/*
 * Spring Data R2DBC repository for ProductImage, with the images of one product or a set of
 * products in sort order, and deletion by product id.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductImage;

@Repository
public interface ProductImageRepository extends R2dbcRepository<ProductImage, Long> {

    Flux<ProductImage> findByProductIdOrderBySortOrderAsc(Long productId);

    Flux<ProductImage> findByProductIdInOrderBySortOrderAsc(Collection<Long> productIds);

    Mono<Void> deleteByProductId(Long productId);
}
