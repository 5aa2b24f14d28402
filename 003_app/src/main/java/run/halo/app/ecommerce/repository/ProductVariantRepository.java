/*
 * Spring Data R2DBC repository for ProductVariant, with the variants of one product or a set of
 * products, those of one status, and deletion by product id.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;

@Repository
public interface ProductVariantRepository extends R2dbcRepository<ProductVariant, Long> {

    Flux<ProductVariant> findByProductId(Long productId);

    Flux<ProductVariant> findByProductIdIn(Collection<Long> productIds);

    Flux<ProductVariant> findAllByProductIdAndStatus(Long productId,
        ProductVariant.ProductVariantStatus status);

    Mono<Void> deleteByProductId(Long productId);
}
