/*
 * A payment method as a customer sees it: what to send as the method code, and how to name it.
 */
package run.halo.app.ecommerce.model;

public record PaymentMethodPublicResponse(String code, String name, String description) {
}
