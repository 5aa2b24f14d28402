/*
 * Reads subscription plans: those of a product, and one by id.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.SubscriptionPlanResponse;

public interface SubscriptionPlanService {

    Flux<SubscriptionPlanResponse> listByProductId(Long productId);

    Mono<SubscriptionPlanResponse> get(Long planId);
}
