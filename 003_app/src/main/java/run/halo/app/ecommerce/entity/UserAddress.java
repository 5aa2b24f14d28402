/*
 * A shipping address saved by a customer.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 客户保存的收货地址。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("user_addresses")
public class UserAddress {

    /**
     * Row of user_addresses; Lombok supplies accessors, a builder and both constructors.
     */
    @Id
    private Long id;

    /**
     * Customer who saved this address.
     */
    private Long customerId;

    /**
     * The recipient's name is kept in two parts, firstName and lastName.
     */
    private String firstName;

    private String lastName;

    private String contactPhone;

    /**
     * province, city and district go from the largest region to the smallest, ahead of the street
     * line and postal code.
     */
    private String province;

    private String city;

    private String district;

    private String streetAddress;

    private String postalCode;

    private Instant createdAt;

    private Instant updatedAt;
}
