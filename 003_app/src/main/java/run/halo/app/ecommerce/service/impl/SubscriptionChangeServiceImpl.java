/*
 * Writes subscription changes: an immediate cancel ends the subscription, drops its pending
 * changes and records an applied CANCEL change, all in one transaction.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionChange;
import run.halo.app.ecommerce.model.SubscriptionChangeResponse;
import run.halo.app.ecommerce.repository.SubscriptionChangeRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;
import run.halo.app.ecommerce.service.SubscriptionChangeService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class SubscriptionChangeServiceImpl implements SubscriptionChangeService {

    private final SubscriptionRepository subscriptionRepository;

    private final SubscriptionChangeRepository changeRepository;

    /**
     * The whole cancel chain runs in this transaction, so a failed save rolls back the status
     * change, the dropped pending changes and the CANCEL record together.
     */
    private final TransactionalOperator tx;

    @Override
    public Mono<Subscription> cancelImmediate(Long subscriptionId) {
        // A missing id fails with NotFoundException. A subscription that isLive reports as not
        // live is returned unchanged, so a repeated call saves nothing and records no second
        // CANCEL change.
        return subscriptionRepository.findById(subscriptionId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.subscription.notFound", new Object[] {subscriptionId},
                "Subscription not found: " + subscriptionId)))
            .flatMap(subscription -> subscription.isLive() ? cancel(subscription)
                : Mono.just(subscription))
            .as(tx::transactional);
    }

    private Mono<Subscription> cancel(Subscription subscription) {
        // One timestamp serves cancelledAt, updatedAt and the record's appliedAt and createdAt, so
        // they all match exactly.
        var now = Instant.now();
        subscription.setStatus(Subscription.Status.CANCELLED);
        subscription.setCancelledAt(now);
        subscription.setUpdatedAt(now);
        // This step is only assembled here; nothing is read until it is subscribed after the
        // subscription save. Changes with any status other than PENDING are left alone.
        var dropPending = changeRepository
            .findBySubscriptionIdOrderByIdDesc(subscription.getId())
            .filter(change -> change.getStatus() == SubscriptionChange.Status.PENDING)
            .concatMap(change -> {
                change.setStatus(SubscriptionChange.Status.CANCELLED);
                return changeRepository.save(change);
            })
            .then();
        // The record carries the plan being left as fromPlanId and has no target plan.
        var record = SubscriptionChange.builder()
            .subscriptionId(subscription.getId())
            .type(SubscriptionChange.ChangeType.CANCEL)
            .status(SubscriptionChange.Status.APPLIED)
            .fromPlanId(subscription.getPlanId())
            .quantity(subscription.getQuantity())
            .appliedAt(now)
            .createdAt(now)
            .build();
        // Writes happen in this order: subscription, then the pending changes, then the record.
        // The caller gets the saved subscription. The record is APPLIED, so the PENDING filter
        // never touches it.
        return subscriptionRepository.save(subscription)
            .flatMap(saved -> dropPending
                .then(changeRepository.save(record))
                .thenReturn(saved));
    }

    @Override
    public Flux<SubscriptionChangeResponse> listChanges(Long subscriptionId) {
        // Changes are listed newest first, unlike the ascending timeline and payment-session
        // lists.
        return changeRepository.findBySubscriptionIdOrderByIdDesc(subscriptionId)
            .map(SubscriptionChangeResponse::from);
    }
}
