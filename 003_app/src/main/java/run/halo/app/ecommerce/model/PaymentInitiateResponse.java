/*
 * The payment session opened for the order.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.PaymentSession;

public record PaymentInitiateResponse(
    Long paymentSessionId,
    String orderCode,
    String paymentMethod,
    BigDecimal amount,
    PaymentSession.Status status
) {
}
