/*
 * Tells which plans of a product a subscription can change to.
 */
package run.halo.app.ecommerce.service;

import java.util.Set;

import reactor.core.publisher.Mono;

public interface SubscriptionChangeQuoteService {

    /**
     * Plans of the product, other than the current one, that a subscription of this quantity can
     * move to.
     */
    Mono<Set<Long>> changeableTargetPlanIds(Long productId, Long currentPlanId, int quantity);
}
