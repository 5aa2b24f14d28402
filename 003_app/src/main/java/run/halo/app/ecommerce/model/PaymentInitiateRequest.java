package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;

/**
 * The code of one of the order's available payment methods.
 */
public record PaymentInitiateRequest(
    @NotBlank(message = "{validation.ecommerce.payment.paymentMethod.notBlank}")
    String paymentMethod
) {
}
