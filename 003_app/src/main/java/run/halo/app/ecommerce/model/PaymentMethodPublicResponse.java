package run.halo.app.ecommerce.model;

/**
 * A payment method as a customer sees it: what to send as the method code, and how to name it.
 */
public record PaymentMethodPublicResponse(String code, String name, String description) {
}
