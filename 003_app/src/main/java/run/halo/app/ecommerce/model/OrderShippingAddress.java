/*
 * An order's shipping address as it was at checkout, stored as one JSON column.
 */
package run.halo.app.ecommerce.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The no-args constructor lets the class be built empty and filled field by field. The all-args
 * constructor, used by from, takes its parameters in field declaration order, so reordering fields
 * silently shifts the mapping.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderShippingAddress {

    private String firstName;

    private String lastName;

    private String contactPhone;

    private String province;

    private String city;

    private String district;

    private String streetAddress;

    private String postalCode;

    public static OrderShippingAddress from(UserAddressUpsertRequest request) {
        // A null request yields a null address, so an order placed without one keeps no shipping
        // address.
        return request == null ? null : new OrderShippingAddress(request.firstName(),
            request.lastName(), request.contactPhone(), request.province(), request.city(),
            request.district(), request.streetAddress(), request.postalCode());
    }
}
