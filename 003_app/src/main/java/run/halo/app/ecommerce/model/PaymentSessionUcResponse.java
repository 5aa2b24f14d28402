/*
 * A payment session as the customer sees it in the user centre: the method, amount, status and when
 * it was paid.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentSessionUcResponse(
    Long id,
    String paymentMethod,
    BigDecimal amount,
    PaymentSession.Status status,
    Instant paidAt
) {

    public static PaymentSessionUcResponse from(PaymentSession session) {
        return new PaymentSessionUcResponse(session.getId(), session.getPaymentMethod(),
            session.getAmount(), session.getStatus(), session.getPaidAt());
    }
}
