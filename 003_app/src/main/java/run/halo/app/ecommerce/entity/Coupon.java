/*
 * A coupon that customers claim. An ACTIVE coupon can be claimed between startsAt and endsAt
 * (open where null) while claimedQuantity is below totalQuantity (unlimited where null), up to
 * perCustomerLimit times by each customer.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;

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
@Table("coupons")
public class Coupon {

    @Id
    private Long id;

    private String name;

    private String description;

    private DiscountType discountType;

    /**
     * The amount off for FIXED_AMOUNT, the percentage off for PERCENTAGE.
     */
    private BigDecimal discountValue;

    private BigDecimal minOrderAmount;

    private Integer totalQuantity;

    private Integer claimedQuantity;

    private Integer perCustomerLimit;

    private Instant startsAt;

    private Instant endsAt;

    private CouponStatus status;

    public enum DiscountType {
        FIXED_AMOUNT,
        PERCENTAGE
    }

    public enum CouponStatus {
        ACTIVE,
        INACTIVE
    }
}
