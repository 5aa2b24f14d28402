/*
 * A subscription plan: one sellable variant (variantId) of a subscription product, priced by that
 * variant, with its billing interval, trial days, quantity bounds and entitlements.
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
 * 订阅计划：订阅型商品的一个可售规格（variantId），价格取自该规格。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("subscription_plans")
public class SubscriptionPlan {

    @Id
    private Long id;

    private Long productId;

    private Long variantId;

    private String name;

    private BillingInterval billingInterval;

    private Integer intervalCount;

    /**
     * 首次订阅的免费试用天数；空或 0 表示无试用。
     */
    private Integer trialDays;

    private Integer minQuantity;

    private Integer maxQuantity;

    /**
     * 订阅该计划获得的权益契约（JSON）。
     */
    private SubscriptionEntitlements entitlements;

    private Instant createdAt;

    private Instant updatedAt;

    public enum BillingInterval {
        DAY,
        WEEK,
        MONTH,
        YEAR
    }
}
