/*
 * A record of a change to a subscription (a new one, a plan change, a renewal or a cancellation),
 * with the order that pays for it and the entitlements it brings.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SubscriptionEntitlements;

/**
 * 订阅变更记录（换计划、续费、取消）。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("subscription_changes")
public class SubscriptionChange {

    @Id
    private Long id;

    private Long subscriptionId;

    private ChangeType type;

    private Status status;

    private Long fromPlanId;

    private Long toPlanId;

    private Integer quantity;

    /**
     * 变更所需支付的订单；无需支付时为空。
     */
    private Long orderId;

    /**
     * 变更生效后的权益契约（JSON）。
     */
    private SubscriptionEntitlements entitlements;

    private Instant appliedAt;

    private Instant createdAt;

    public enum ChangeType {
        NEW,
        UPGRADE,
        DOWNGRADE,
        RENEWAL,
        CANCEL
    }

    public enum Status {
        PENDING,
        APPLIED,
        CANCELLED
    }
}
