/*
 * An order as the console sees it: the order with its lines, and its customer.
 */
package run.halo.app.ecommerce.model;

public record AdminOrderResponse(OrderResponse order, CustomerResponse customer) {
}
