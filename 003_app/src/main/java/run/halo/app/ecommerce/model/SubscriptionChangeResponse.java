/*
 * A change to a subscription: its type and status, the plans it moves between, the quantity, the
 * order that pays for it and the entitlements it brings. A customer is shown the copy without the
 * order id and the entitlements.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.Map;

import run.halo.app.ecommerce.entity.SubscriptionChange;

public record SubscriptionChangeResponse(
    Long id,
    Long subscriptionId,
    SubscriptionChange.ChangeType type,
    SubscriptionChange.Status status,
    Long fromPlanId,
    Long toPlanId,
    Integer quantity,
    Long orderId,
    Map<String, Object> entitlements,
    Instant appliedAt,
    Instant createdAt
) {

    public static SubscriptionChangeResponse from(SubscriptionChange change) {
        return new SubscriptionChangeResponse(change.getId(), change.getSubscriptionId(),
            change.getType(), change.getStatus(), change.getFromPlanId(), change.getToPlanId(),
            change.getQuantity(), change.getOrderId(),
            change.getEntitlements() == null ? null : change.getEntitlements().getData(),
            change.getAppliedAt(), change.getCreatedAt());
    }

    public SubscriptionChangeResponse withoutOrderId() {
        return new SubscriptionChangeResponse(id, subscriptionId, type, status, fromPlanId,
            toPlanId, quantity, null, entitlements, appliedAt, createdAt);
    }

    public SubscriptionChangeResponse withoutEntitlements() {
        return new SubscriptionChangeResponse(id, subscriptionId, type, status, fromPlanId,
            toPlanId, quantity, orderId, null, appliedAt, createdAt);
    }
}
