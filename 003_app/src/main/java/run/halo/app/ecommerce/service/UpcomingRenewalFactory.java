/*
 * Works out a subscription's next renewal: the end of its current period, priced at the current
 * plan's variant price times the quantity.
 */
package run.halo.app.ecommerce.service;

import java.math.BigDecimal;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.model.SubscriptionPlanResponse;
import run.halo.app.ecommerce.model.SubscriptionResponse.UpcomingRenewal;
import run.halo.app.infra.exception.NotFoundException;

@Component
@RequiredArgsConstructor
public class UpcomingRenewalFactory {

    private final SubscriptionPlanService planService;

    /**
     * Empty when the subscription is not live or has no period end; the amount is null when the
     * plan or its price is gone.
     */
    public Mono<UpcomingRenewal> resolve(Subscription subscription) {
        var renewsAt = subscription.getCurrentPeriodEnd();
        if (!subscription.isLive() || renewsAt == null) {
            return Mono.empty();
        }
        var quantity = subscription.getQuantity() == null ? 1 : subscription.getQuantity();
        return Mono.justOrEmpty(subscription.getPlanId())
            .flatMap(planService::get)
            .onErrorResume(NotFoundException.class, e -> Mono.empty())
            .mapNotNull(SubscriptionPlanResponse::price)
            .map(price -> new UpcomingRenewal(renewsAt, price.multiply(BigDecimal.valueOf(quantity))))
            .defaultIfEmpty(new UpcomingRenewal(renewsAt, null));
    }
}
