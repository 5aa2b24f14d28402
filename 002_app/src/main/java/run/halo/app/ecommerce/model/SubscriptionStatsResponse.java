package run.halo.app.ecommerce.model;

import lombok.Builder;

/**
 * Subscription status summary for the response body.
 */
@Builder
public record SubscriptionStatsResponse(long total, long trialing, long active,
    long pastDue, long cancelled, long expired) {
}
