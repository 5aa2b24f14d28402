/*
 * A subscription with its plan name; the console adds the customer, detail reads add the upcoming
 * renewal, and customer-facing reads drop the entitlements.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.Map;

import lombok.With;

import run.halo.app.ecommerce.entity.Subscription;

public record SubscriptionResponse(
    Long id,
    Long customerId,
    Long productId,
    Long planId,
    String planName,
    String title,
    Subscription.Status status,
    Integer quantity,
    Map<String, Object> entitlements,
    Instant currentPeriodStart,
    Instant currentPeriodEnd,
    Instant cancelledAt,
    Instant createdAt,
    Instant updatedAt,
    @With CustomerResponse customer,
    @With UpcomingRenewal upcomingRenewal
) {

    public static SubscriptionResponse from(Subscription subscription, String title,
        String planName) {
        var entitlements = subscription.getEffectiveEntitlements();
        return new SubscriptionResponse(subscription.getId(), subscription.getCustomerId(),
            subscription.getProductId(), subscription.getPlanId(), planName, title,
            subscription.getStatus(), subscription.getQuantity(),
            entitlements == null ? null : entitlements.getData(),
            subscription.getCurrentPeriodStart(), subscription.getCurrentPeriodEnd(),
            subscription.getCancelledAt(), subscription.getCreatedAt(),
            subscription.getUpdatedAt(), null, null);
    }

    public SubscriptionResponse withoutEntitlements() {
        return new SubscriptionResponse(id, customerId, productId, planId, planName, title, status,
            quantity, null, currentPeriodStart, currentPeriodEnd, cancelledAt, createdAt,
            updatedAt, customer, upcomingRenewal);
    }

    /**
     * The next charge: when it falls due and how much the current plan costs for the quantity.
     */
    public record UpcomingRenewal(Instant renewsAt, BigDecimal amount) {
    }
}
