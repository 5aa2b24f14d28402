/*
 * A shipping address saved by a customer, with its contact name and phone and when it was saved.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.UserAddress;

public record UserAddressResponse(
    Long id,
    Long customerId,
    String firstName,
    String lastName,
    String contactPhone,
    String province,
    String city,
    String district,
    String streetAddress,
    String postalCode,
    Instant createdAt,
    Instant updatedAt
) {

    public static UserAddressResponse toResponse(UserAddress address) {
        return new UserAddressResponse(address.getId(), address.getCustomerId(),
            address.getFirstName(), address.getLastName(), address.getContactPhone(),
            address.getProvince(), address.getCity(), address.getDistrict(),
            address.getStreetAddress(), address.getPostalCode(), address.getCreatedAt(),
            address.getUpdatedAt());
    }
}
