/*
 * Lists the order columns an export can contain, each tagged with a display group and with whether
 * it starts out selected. Lombok generates the constructor for the two final fields and their
 * getters. `enumAsRef` publishes the enum as one shared schema rather than repeating it inline.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Schema(enumAsRef = true)
@Getter
@RequiredArgsConstructor
public enum OrderExportField {
    /**
     * Seven constants start out selected: the order code, the three status columns, the payable
     * and paid amounts, and the creation time.
     */
    ORDER_CODE("order", true),
    STATUS("order", true),
    PAYMENT_STATUS("order", true),
    FULFILLMENT_STATUS("order", true),
    REFUND_STATUS("order", false),
    ITEM_SUMMARY("order", false),
    ITEM_QUANTITY("order", false),
    PAYABLE_AMOUNT("amount", true),
    PAID_AMOUNT("amount", true),
    SUBTOTAL_AMOUNT("amount", false),
    DISCOUNT_AMOUNT("amount", false),
    SHIPPING_AMOUNT("amount", false),
    CREATED_AT("time", true),
    PAID_AT("time", false),
    FULFILLED_AT("time", false),
    CONFIRM_AT("time", false),
    UPDATED_AT("time", false),
    CUSTOMER_ID("customer", false),
    USERNAME("customer", false),
    CUSTOMER_NAME("customer", false),
    CUSTOMER_EMAIL("customer", false),
    CUSTOMER_PHONE("customer", false),
    SHIPPING_NAME("shipping", false),
    SHIPPING_PHONE("shipping", false),
    SHIPPING_REGION("shipping", false),
    SHIPPING_ADDRESS("shipping", false),
    SHIPPING_POSTAL_CODE("shipping", false),
    /**
     * This constant belongs to the shipping group, not the customer group.
     */
    CUSTOMER_NOTES("shipping", false);

    private final String group;
    private final boolean defaultSelected;
}
