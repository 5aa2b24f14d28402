/*
 * A coupon claimed by a customer.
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
 * Maps to the customer_coupons table; Lombok generates accessors, equals/hashCode, a builder and
 * both constructors.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("customer_coupons")
public class CustomerCoupon {

    @Id
    private Long id;

    /**
     * Id of the claimed Coupon; customerId names the Customer who claimed it.
     */
    private Long couponId;

    private Long customerId;

    private Status status;

    private Instant claimedAt;

    private Instant usedAt;

    public enum Status {
        UNUSED,
        USED
    }
}
