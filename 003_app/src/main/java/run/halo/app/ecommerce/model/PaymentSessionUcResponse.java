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
