/*
 * The code of one of the order's available payment methods.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;

public record PaymentInitiateRequest(
    @NotBlank(message = "{validation.ecommerce.payment.paymentMethod.notBlank}")
    String paymentMethod
) {
}
