/*
 * A digital resource granted to a customer through an order item; publicId is the handle shown
 * to the customer.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customer_digital_resources")
public class CustomerDigitalResource {

    @Id
    private Long id;

    private String publicId;

    private Long customerId;

    private Long orderItemId;

    private Long digitalResourceId;
}
