/*
 * Console edit of a customer: a null field leaves the stored value alone, a blank note clears it.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.Size;

import run.halo.app.ecommerce.entity.Customer;

public record CustomerConsoleUpdateRequest(
    @Size(max = 2048, message = "{validation.ecommerce.customer.note.size}")
    String note,
    Customer.CustomerStatus status
) {
}
