/*
 * Changes to subscriptions: cancelling one at once, and listing the changes of one.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.model.SubscriptionChangeResponse;

public interface SubscriptionChangeService {

    /**
     * Ends a live subscription now and records the cancellation; one that is no longer live is
     * left as it is.
     */
    Mono<Subscription> cancelImmediate(Long subscriptionId);

    /**
     * Changes of one subscription, newest first.
     */
    Flux<SubscriptionChangeResponse> listChanges(Long subscriptionId);
}
