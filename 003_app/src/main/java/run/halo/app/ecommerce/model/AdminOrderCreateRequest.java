/*
 * An order the console places for a user: product or subscription plan lines, an optional
 * shipping address and the buyer's notes.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

/**
 * Bean Validation rules: username must be non-blank and items non-empty, each line non-null and
 * itself validated; shippingAddress is validated only when present, and notes are capped at 2048
 * characters.
 */
public record AdminOrderCreateRequest(
    @NotBlank(message = "{validation.ecommerce.order.username.notBlank}")
    String username,
    @NotEmpty(message = "{validation.ecommerce.order.items.notEmpty}")
    List<@Valid @NotNull Line> items,
    @Valid
    UserAddressUpsertRequest shippingAddress,
    @Size(max = 2048, message = "{validation.ecommerce.order.customerNotes.size}")
    String customerNotes
) {

    /**
     * One line: a product variant and a quantity that must be present and at least 1; a null
     * quantity reports the same min message.
     */
    public record Line(
        @NotNull(message = "{validation.ecommerce.order.productVariantId.notNull}")
        Long productVariantId,
        @NotNull(message = "{validation.ecommerce.order.quantity.min}")
        @Min(value = 1, message = "{validation.ecommerce.order.quantity.min}")
        Integer quantity
    ) {
    }
}
