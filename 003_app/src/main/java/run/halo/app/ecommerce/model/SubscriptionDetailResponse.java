/*
 * A customer's subscription with the plans it may move to, its pending change and the unpaid
 * order that change waits for.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

public record SubscriptionDetailResponse(
    SubscriptionResponse subscription,
    List<SubscriptionPlanResponse> plans,
    SubscriptionChangeResponse pendingChange,
    UnpaidRelatedOrder unpaidRelatedOrder
) {

    public record UnpaidRelatedOrder(String orderCode, String changeType) {
    }
}
