/*
 * One line of an order: the variant, quantity and prices, with a snapshot of the variant as
 * ordered. A line whose subscriptionMetadata is not null is a subscription line.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.ProductVariantSnapshot;
import run.halo.app.ecommerce.model.SubscriptionLineMetadata;

/**
 * 订单项。subscriptionMetadata 不为空表示订阅行。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_items")
public class OrderItem {

    @Id
    private Long id;

    private Long orderId;

    private Long productId;

    private Long productVariantId;

    private String itemTitle;

    private Integer quantity;

    /**
     * 应付单价。
     */
    private BigDecimal unitPrice;

    private BigDecimal totalAmount;

    /**
     * 下单时的规格快照（JSON）。
     */
    private ProductVariantSnapshot productVariantSnapshot;

    private SubscriptionLineMetadata subscriptionMetadata;

    /**
     * 交付该行的履约；外部系统报告履约的订阅行为空。
     */
    private Long fulfillmentId;

    private Instant fulfilledAt;

    private Instant createdAt;
}
