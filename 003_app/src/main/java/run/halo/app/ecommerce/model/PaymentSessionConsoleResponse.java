/*
 * A payment session of an order as the console shows it: the method, amount, status and when it was
 * opened and paid.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentSessionConsoleResponse(
    Long id,
    Long orderId,
    String paymentMethod,
    BigDecimal amount,
    PaymentSession.Status status,
    Instant createdAt,
    Instant paidAt
) {

    public static PaymentSessionConsoleResponse from(PaymentSession session) {
        return new PaymentSessionConsoleResponse(session.getId(), session.getOrderId(),
            session.getPaymentMethod(), session.getAmount(), session.getStatus(),
            session.getCreatedAt(), session.getPaidAt());
    }
}
