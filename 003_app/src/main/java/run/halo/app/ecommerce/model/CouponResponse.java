/*
 * A coupon as a customer sees it: its name, discount, minimum order amount, quantities,
 * per-customer limit and time window.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.time.Instant;

import run.halo.app.ecommerce.entity.Coupon;

public record CouponResponse(
    Long id,
    String name,
    String description,
    Coupon.DiscountType discountType,
    BigDecimal discountValue,
    BigDecimal minOrderAmount,
    Integer totalQuantity,
    Integer claimedQuantity,
    Integer perCustomerLimit,
    Instant startsAt,
    Instant endsAt
) {

    public static CouponResponse from(Coupon coupon) {
        return new CouponResponse(coupon.getId(), coupon.getName(), coupon.getDescription(),
            coupon.getDiscountType(), coupon.getDiscountValue(), coupon.getMinOrderAmount(),
            coupon.getTotalQuantity(), coupon.getClaimedQuantity(), coupon.getPerCustomerLimit(),
            coupon.getStartsAt(), coupon.getEndsAt());
    }
}
