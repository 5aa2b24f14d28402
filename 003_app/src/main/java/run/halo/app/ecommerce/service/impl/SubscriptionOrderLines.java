/*
 * Ties subscription plan lines of orders to subscriptions. A line is described when it is
 * ordered: a customer without a live subscription of the product starts a new one (with the
 * plan's trial if they never subscribed to the product), and one with a live subscription changes
 * it instead (same plan: renewal; a dearer plan: upgrade; otherwise downgrade), recorded as a
 * PENDING change tied to the order. Paying the order applies the changes or starts the new
 * subscriptions; cancelling it drops its pending changes.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionChange;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.model.SubscriptionLineMetadata;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionChangeRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;

@Component
@RequiredArgsConstructor
class SubscriptionOrderLines {

    private final SubscriptionRepository subscriptionRepository;

    private final SubscriptionPlanRepository planRepository;

    private final SubscriptionChangeRepository changeRepository;

    private final ProductVariantRepository variantRepository;

    /**
     * What ordering the plan means for the customer; a null customer is a first-time buyer.
     */
    Mono<SubscriptionLineMetadata> describe(@Nullable Long customerId, SubscriptionPlan plan,
        ProductVariant variant) {
        // A null customer skips the query and counts as having no subscriptions of the product at
        // all, so a trial stays possible.
        var subscriptions = customerId == null ? Mono.just(List.<Subscription>of())
            : subscriptionRepository.findByCustomerIdAndProductId(customerId, plan.getProductId())
                .collectList();
        return subscriptions.flatMap(list -> {
            // The subscription that Subscription.pickCurrent chooses from the customer's
            // subscriptions of this product decides between a new subscription and a change.
            var current = Subscription.pickCurrent(list);
            var metadata = SubscriptionLineMetadata.builder()
                .planId(plan.getId())
                .planName(plan.getName());
            // No current subscription, or a current one that is not live, means NEW. The trial is
            // granted only when the list is empty, so a customer whose earlier subscription lapsed
            // gets none. A plan with trialDays 14 gives 14 to a first buyer and null to that
            // customer, and zero or negative trialDays also give null.
            if (current == null || !current.isLive()) {
                var trialDays = plan.getTrialDays();
                return Mono.just(metadata
                    .trialDays(list.isEmpty() && trialDays != null && trialDays > 0
                        ? trialDays : null)
                    .changeType(SubscriptionChange.ChangeType.NEW)
                    .build());
            }
            // Only change lines carry a subscription id. onPlaced and onPaid use it to tell them
            // apart from NEW lines.
            metadata.subscriptionId(current.getId());
            // Ordering the same plan is a renewal whatever the price, and no price lookup happens.
            if (Objects.equals(current.getPlanId(), plan.getId())) {
                return Mono.just(metadata.changeType(SubscriptionChange.ChangeType.RENEWAL).build());
            }
            // The new variant's price is compared with the price of the current plan's variant. 20
            // against 15 is an UPGRADE, while 15 against 15, or a null new price, is a DOWNGRADE.
            // If the current price can't be found, the change counts as an UPGRADE.
            return currentPrice(current)
                .map(price -> variant.getPrice() != null && variant.getPrice().compareTo(price) > 0
                    ? SubscriptionChange.ChangeType.UPGRADE
                    : SubscriptionChange.ChangeType.DOWNGRADE)
                .defaultIfEmpty(SubscriptionChange.ChangeType.UPGRADE)
                .map(type -> metadata.changeType(type).build());
        });
    }

    private Mono<BigDecimal> currentPrice(Subscription subscription) {
        // Each hop stops on a null or missing value, so a null plan id, missing plan, null variant
        // id, missing variant or null price all yield an empty result.
        return Mono.justOrEmpty(subscription.getPlanId())
            .flatMap(planRepository::findById)
            .flatMap(plan -> Mono.justOrEmpty(plan.getVariantId()))
            .flatMap(variantRepository::findById)
            .flatMap(variant -> Mono.justOrEmpty(variant.getPrice()));
    }

    /**
     * Records a PENDING change for every line that changes a live subscription.
     */
    Mono<Void> onPlaced(Order order, List<OrderItem> items) {
        // One instant stamps every change recorded for this order.
        var now = Instant.now();
        // NEW lines are skipped here; they get their subscription only when the order is paid.
        return Flux.fromIterable(items)
            .filter(item -> item.getSubscriptionMetadata() != null
                && item.getSubscriptionMetadata().getSubscriptionId() != null)
            .concatMap(item -> {
                var metadata = item.getSubscriptionMetadata();
                // If either the subscription or the plan is gone, zip completes empty and that
                // line records no change, without an error. The target plan's entitlements are
                // copied at placement time.
                return Mono.zip(subscriptionRepository.findById(metadata.getSubscriptionId()),
                        planRepository.findById(metadata.getPlanId()))
                    .flatMap(tuple -> changeRepository.save(SubscriptionChange.builder()
                        .subscriptionId(tuple.getT1().getId())
                        .type(metadata.getChangeType())
                        .status(SubscriptionChange.Status.PENDING)
                        .fromPlanId(tuple.getT1().getPlanId())
                        .toPlanId(metadata.getPlanId())
                        .quantity(item.getQuantity())
                        .orderId(order.getId())
                        .entitlements(tuple.getT2().getEntitlements())
                        .createdAt(now)
                        .build()));
            })
            .then();
    }

    /**
     * Applies the order's pending changes, and starts a subscription for every other line.
     */
    Mono<Void> onPaid(Order order, List<OrderItem> items) {
        // Lines run one at a time, and the pending changes are re-read for each line, so a change
        // applied for an earlier line is no longer PENDING when the next line is matched. A line
        // whose plan is missing is skipped. Some lines find no pending change with their
        // subscription id, or applyChange finds no subscription. Those lines start a new
        // subscription instead. This covers NEW lines and also change lines whose pending change
        // was cancelled in the meantime.
        return Flux.fromIterable(items)
            .filter(item -> item.getSubscriptionMetadata() != null)
            .concatMap(item -> planRepository.findById(item.getSubscriptionMetadata().getPlanId())
                .flatMap(plan -> changeRepository
                    .findByOrderIdAndStatus(order.getId(), SubscriptionChange.Status.PENDING)
                    .filter(change -> Objects.equals(change.getSubscriptionId(),
                        item.getSubscriptionMetadata().getSubscriptionId()))
                    .next()
                    .flatMap(change -> applyChange(change, plan))
                    .switchIfEmpty(Mono.defer(() -> start(order, item, plan)))))
            .then();
    }

    /**
     * Only the order's PENDING changes become CANCELLED. Applied changes and subscriptions already
     * started stay as they are.
     */
    Mono<Void> onCancelled(Order order) {
        return changeRepository.findByOrderIdAndStatus(order.getId(),
                SubscriptionChange.Status.PENDING)
            .concatMap(change -> {
                change.setStatus(SubscriptionChange.Status.CANCELLED);
                return changeRepository.save(change);
            })
            .then();
    }

    private Mono<SubscriptionChange> start(Order order, OrderItem item, SubscriptionPlan plan) {
        var now = Instant.now();
        // The trial days were fixed when the line was described. When present, the subscription
        // starts TRIALING and its period ends that many days later, for example 7 days from now.
        // Otherwise it is ACTIVE for one billing interval.
        var trialDays = item.getSubscriptionMetadata().getTrialDays();
        var subscription = Subscription.builder()
            .customerId(order.getCustomerId())
            .productId(plan.getProductId())
            .planId(plan.getId())
            .title(item.getItemTitle())
            .status(trialDays != null ? Subscription.Status.TRIALING : Subscription.Status.ACTIVE)
            .quantity(item.getQuantity())
            .effectiveEntitlements(plan.getEntitlements())
            .currentPeriodStart(now)
            .currentPeriodEnd(trialDays != null ? now.plus(trialDays, ChronoUnit.DAYS)
                : periodEnd(now, plan))
            .createdAt(now)
            .updatedAt(now)
            .build();
        // The subscription is saved first because the NEW change needs its generated id. That
        // change has no fromPlanId.
        return subscriptionRepository.save(subscription)
            .flatMap(saved -> changeRepository.save(SubscriptionChange.builder()
                .subscriptionId(saved.getId())
                .type(SubscriptionChange.ChangeType.NEW)
                .status(SubscriptionChange.Status.APPLIED)
                .toPlanId(plan.getId())
                .quantity(item.getQuantity())
                .orderId(order.getId())
                .entitlements(plan.getEntitlements())
                .appliedAt(now)
                .createdAt(now)
                .build()));
    }

    /**
     * A renewal extends the period from its end (or from now when it already ended); a plan
     * change moves the subscription to the new plan with a fresh period.
     */
    private Mono<SubscriptionChange> applyChange(SubscriptionChange change,
        SubscriptionPlan plan) {
        var now = Instant.now();
        return subscriptionRepository.findById(change.getSubscriptionId())
            .flatMap(subscription -> {
                if (change.getType() == SubscriptionChange.ChangeType.RENEWAL) {
                    // A renewal keeps the period start and extends the end. A monthly period
                    // ending on the 10th and renewed on the 1st moves to the 10th of the following
                    // month. A period that already ended counts one month from now instead.
                    var end = subscription.getCurrentPeriodEnd();
                    subscription.setCurrentPeriodEnd(
                        periodEnd(end == null || end.isBefore(now) ? now : end, plan));
                } else {
                    // Upgrades and downgrades alike restart the period now on the target plan, and
                    // nothing of the old period carries over.
                    subscription.setPlanId(plan.getId());
                    subscription.setCurrentPeriodStart(now);
                    subscription.setCurrentPeriodEnd(periodEnd(now, plan));
                }
                // Quantity comes from the change and entitlements from the plan. The status
                // becomes ACTIVE even from TRIALING, so a paid change ends a trial.
                subscription.setQuantity(change.getQuantity());
                subscription.setEffectiveEntitlements(plan.getEntitlements());
                subscription.setStatus(Subscription.Status.ACTIVE);
                subscription.setUpdatedAt(now);
                change.setStatus(SubscriptionChange.Status.APPLIED);
                change.setAppliedAt(now);
                // The subscription is saved before the change is saved as APPLIED.
                return subscriptionRepository.save(subscription)
                    .then(changeRepository.save(change));
            });
    }

    /**
     * One billing interval after the start; a plan without an interval bills monthly.
     */
    static Instant periodEnd(Instant start, SubscriptionPlan plan) {
        // A null interval count counts as 1. A 3-MONTH plan adds three months, while a null count
        // with WEEK adds one week.
        var count = plan.getIntervalCount() == null ? 1 : plan.getIntervalCount();
        var unit = plan.getBillingInterval() == null ? ChronoUnit.MONTHS
            : switch (plan.getBillingInterval()) {
                case DAY -> ChronoUnit.DAYS;
                case WEEK -> ChronoUnit.WEEKS;
                case MONTH -> ChronoUnit.MONTHS;
                case YEAR -> ChronoUnit.YEARS;
            };
        // Instant cannot add months or years directly, so the start is taken in UTC first. Month
        // arithmetic clamps to the last valid day, so one month after a 31st lands on the shorter
        // next month's last day.
        return start.atZone(ZoneOffset.UTC).plus(count, unit).toInstant();
    }
}
