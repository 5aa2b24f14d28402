/*
 * Spring Data R2DBC repository for Subscription, with the subscriptions of one customer to one
 * product.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Subscription;

@Repository
public interface SubscriptionRepository extends R2dbcRepository<Subscription, Long> {

    Flux<Subscription> findByCustomerIdAndProductId(Long customerId, Long productId);
}
