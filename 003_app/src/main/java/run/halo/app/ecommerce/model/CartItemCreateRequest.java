/*
 * Puts a product variant into a customer's cart: the variant and the quantity, both required.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;

public record CartItemCreateRequest(
    @NotNull(message = "{validation.ecommerce.cart.productVariantId.notNull}")
    Long productVariantId,
    @NotNull(message = "{validation.ecommerce.cart.quantity.notNull}")
    Integer quantity
) {
}
