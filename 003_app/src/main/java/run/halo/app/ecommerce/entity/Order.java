/*
 * A customer's order: its status, payment, fulfillment and refund states, the amounts, and the
 * shipping address taken at checkout. A deletedAt that is not null marks the order as (soft)
 * deleted.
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

import run.halo.app.ecommerce.model.OrderShippingAddress;

/**
 * 订单。deletedAt 不为空表示已（软）删除。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("orders")
public class Order {

    @Id
    private Long id;

    private String orderCode;

    private Long customerId;

    private Long salesChannelId;

    private OrderStatus status;

    private OrderPaymentStatus paymentStatus;

    private OrderFulfillmentStatus fulfillmentStatus;

    private RefundStatus refundStatus;

    /**
     * subtotal - discount + shipping.
     */
    private BigDecimal totalAmount;

    private BigDecimal subtotalAmount;

    private BigDecimal discountAmount;

    private BigDecimal shippingAmount;

    private BigDecimal payableAmount;

    private BigDecimal paidAmount;

    /**
     * 下单时的收货地址快照（JSON）。
     */
    private OrderShippingAddress shippingAddress;

    private String customerNotes;

    private Instant paidAt;

    private Instant fulfilledAt;

    /**
     * 客户确认收货时间。
     */
    private Instant confirmAt;

    private Instant expireAt;

    private Instant deletedAt;

    private Instant createdAt;

    private Instant updatedAt;

    public enum OrderStatus {
        PENDING,
        PROCESSING,
        COMPLETED,
        CANCELLED
    }

    public enum OrderPaymentStatus {
        UNPAID,
        PAID
    }

    public enum OrderFulfillmentStatus {
        UNFULFILLED,
        PARTIALLY_FULFILLED,
        FULFILLED
    }

    public enum RefundStatus {
        NONE,
        PARTIALLY_REFUNDED,
        REFUNDED
    }
}
