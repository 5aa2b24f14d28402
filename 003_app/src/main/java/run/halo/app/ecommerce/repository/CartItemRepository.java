/*
 * Spring Data R2DBC repository for CartItem, with a lookup of a customer's cart line for one
 * product variant.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;

@Repository
public interface CartItemRepository extends R2dbcRepository<CartItem, Long> {

    Mono<CartItem> findByCustomerIdAndProductVariantId(Long customerId, Long productVariantId);
}
