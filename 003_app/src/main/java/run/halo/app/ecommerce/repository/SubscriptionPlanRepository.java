/*
 * Spring Data R2DBC repository for SubscriptionPlan, with the plans of a set of variants and those
 * of one product in id order.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.SubscriptionPlan;

@Repository
public interface SubscriptionPlanRepository extends R2dbcRepository<SubscriptionPlan, Long> {

    Flux<SubscriptionPlan> findByVariantIdIn(Collection<Long> variantIds);

    Flux<SubscriptionPlan> findByProductIdOrderByIdAsc(Long productId);
}
