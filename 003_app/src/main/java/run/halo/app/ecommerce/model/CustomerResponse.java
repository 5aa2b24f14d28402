/*
 * Customer as the console sees it: identity, contact fields, note, status, type and timestamps.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import lombok.Builder;

import run.halo.app.ecommerce.entity.Customer;

@Builder
public record CustomerResponse(
    Long id,
    String userId,
    String email,
    String firstName,
    String lastName,
    String phone,
    String avatar,
    String note,
    Boolean acceptsMarketing,
    Customer.CustomerStatus status,
    Customer.CustomerType type,
    Instant lastSeenAt,
    Instant createdAt,
    Instant updatedAt
) {

    /**
     * Maps each Customer field straight across in declaration order; the constructor call is
     * positional, so adding or reordering a component needs the same change in this call.
     */
    public static CustomerResponse toResponse(Customer customer) {
        return new CustomerResponse(customer.getId(), customer.getUserId(), customer.getEmail(),
            customer.getFirstName(), customer.getLastName(), customer.getPhone(),
            customer.getAvatar(), customer.getNote(), customer.getAcceptsMarketing(),
            customer.getStatus(), customer.getType(), customer.getLastSeenAt(),
            customer.getCreatedAt(), customer.getUpdatedAt());
    }
}
