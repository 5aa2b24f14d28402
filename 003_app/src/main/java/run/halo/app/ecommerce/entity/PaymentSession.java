/*
 * A payment session: one row each time a customer starts a payment; it succeeds when the order is
 * marked as paid.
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

/**
 * 支付会话：客户每次发起支付一条，订单被标记为已支付时成功。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("payment_sessions")
public class PaymentSession {

    @Id
    private Long id;

    private Long orderId;

    private String paymentMethod;

    private BigDecimal amount;

    private Status status;

    private Instant createdAt;

    private Instant paidAt;

    public enum Status {
        PENDING,
        SUCCEEDED
    }
}
