/*
 * A claimed coupon with the coupon it was claimed from.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.CustomerCoupon;

/**
 * Flat view of a claim with the coupon nested inside, so a client reads both without a second
 * lookup.
 */
public record CustomerCouponResponse(
    Long id,
    CustomerCoupon.Status status,
    Instant claimedAt,
    Instant usedAt,
    CouponResponse coupon
) {

    /**
     * Copies id, status and both timestamps from the claim; the caller supplies the coupon view,
     * built for instance with CouponResponse.from.
     */
    public static CustomerCouponResponse from(CustomerCoupon customerCoupon,
        CouponResponse coupon) {
        return new CustomerCouponResponse(customerCoupon.getId(), customerCoupon.getStatus(),
            customerCoupon.getClaimedAt(), customerCoupon.getUsedAt(), coupon);
    }
}
