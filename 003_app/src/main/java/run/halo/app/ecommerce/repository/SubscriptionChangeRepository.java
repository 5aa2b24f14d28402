/*
 * Spring Data R2DBC repository for SubscriptionChange, with the changes of one subscription, newest
 * first, and those of one order and status.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.SubscriptionChange;

@Repository
public interface SubscriptionChangeRepository extends R2dbcRepository<SubscriptionChange, Long> {

    Flux<SubscriptionChange> findBySubscriptionIdOrderByIdDesc(Long subscriptionId);

    Flux<SubscriptionChange> findByOrderIdAndStatus(Long orderId, SubscriptionChange.Status status);
}
