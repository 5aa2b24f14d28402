/*
 * Coupons a customer can claim and the coupons they hold.
 */
package run.halo.app.ecommerce.service;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;

public interface CouponService {

    /**
     * ACTIVE coupons inside their time window, not sold out, that the customer may still claim;
     * newest first.
     */
    Mono<Page<CouponResponse>> listClaimableCoupons(Long customerId, Pageable pageable);

    /**
     * Claims one coupon for the customer and emits the id of the new customer coupon.
     */
    Mono<Long> claim(long couponId, Long customerId);

    /**
     * The customer's coupons, newest first; a null status lists all.
     */
    Mono<Page<CustomerCouponResponse>> listCustomerCoupons(Long customerId,
        CustomerCoupon.@Nullable Status status, Pageable pageable);
}
