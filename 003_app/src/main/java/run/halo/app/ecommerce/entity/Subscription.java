/*
 * A customer's subscription to a product: its plan, status and current period, and the entitlements
 * now in effect.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SubscriptionEntitlements;

/**
 * 客户在某产品线上的订阅。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("subscriptions")
public class Subscription {

    @Id
    private Long id;

    private Long customerId;

    private Long productId;

    private Long planId;

    private String title;

    private Status status;

    private Integer quantity;

    /**
     * 当前生效的权益契约（JSON）。
     */
    private SubscriptionEntitlements effectiveEntitlements;

    private Instant currentPeriodStart;

    /**
     * 当前周期结束时间，即下次续费时间。
     */
    private Instant currentPeriodEnd;

    private Instant cancelledAt;

    private Instant createdAt;

    private Instant updatedAt;

    /**
     * TRIALING, ACTIVE and PAST_DUE subscriptions still grant their entitlements.
     */
    public boolean isLive() {
        return status == Status.TRIALING || status == Status.ACTIVE || status == Status.PAST_DUE;
    }

    /**
     * The current subscription of one customer and product: the newest live one, else the newest
     * one; null for an empty list.
     */
    public static @Nullable Subscription pickCurrent(List<Subscription> subscriptions) {
        return subscriptions.stream()
            .max(Comparator.comparing(Subscription::isLive)
                .thenComparing(Subscription::getId, Comparator.nullsFirst(Comparator.naturalOrder())))
            .orElse(null);
    }

    public enum Status {
        TRIALING,
        ACTIVE,
        PAST_DUE,
        CANCELLED,
        EXPIRED
    }
}
