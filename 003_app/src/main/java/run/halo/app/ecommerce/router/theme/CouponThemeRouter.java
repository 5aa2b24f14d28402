/*
 * Serves a shopper's coupon actions as JSON: list the coupons they can claim, claim one by id, and
 * list the coupons they already hold. Every handler first runs resolveCustomer, which turns the
 * signed-in user into a Customer or fails with a BadRequestException. The handlers then call
 * CouponService with that customer's id. All three routes share the filter from ShopService, which
 * wraps every handler registered here.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.SecurityUtils;

@Component
@RequiredArgsConstructor
class CouponThemeRouter {

    private final CouponService couponService;

    private final CustomerService customerService;

    private final ShopService shopService;

    /**
     * Registers the three routes with their OpenAPI metadata. The final filter applies to every
     * route above it, not just the last one.
     */
    @Bean
    RouterFunction<ServerResponse> couponThemeRouters() {
        var tag = "Shop";

        return route()
            .GET("/shop/coupons/claimable", this::listClaimableCoupons, builder -> builder
                .operationId("listClaimableCoupons")
                .tag(tag)
                .description("List claimable coupons for the current customer")
                .response(responseBuilder()
                    .implementationArray(CouponResponse.class)
                )
            )
            .POST("/shop/coupons/{id}/claim", this::claimCoupon, builder -> builder
                .operationId("claimCoupon")
                .tag(tag)
                .description("Claim a coupon")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("200"))
            )
            .GET("/shop/coupons/mine", this::listMyCoupons, builder -> builder
                .operationId("listMyCoupons")
                .tag(tag)
                .description("List my coupons")
                .response(responseBuilder()
                    .implementationArray(CustomerCouponResponse.class)
                )
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Returns only the page content, a bare array with no paging fields, matching the
     * implementationArray schema declared for this route.
     */
    private Mono<ServerResponse> listClaimableCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                // A page size of Integer.MAX_VALUE makes the first page hold every match, so the
                // client gets the whole list in one response.
                Pageable pageable = PageRequest.ofSize(Integer.MAX_VALUE);
                return couponService.listClaimableCoupons(customer.getId(), pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    private Mono<ServerResponse> claimCoupon(ServerRequest request) {
        // The id is parsed outside the reactive chain, so a parse failure is raised when the
        // handler is called, before authentication is checked.
        final long couponId = EcommerceRequestIds.pathId(request, "id");
        // The body is whatever couponService.claim emits for the pair, such as the id of the new
        // customer coupon.
        return resolveCustomer()
            .flatMap(customer -> couponService.claim(couponId, customer.getId()))
            .flatMap(customerCouponId -> ServerResponse.ok().bodyValue(customerCouponId));
    }

    /**
     * Built like listClaimableCoupons, but it reads the customer's own coupons and passes null as
     * the middle argument.
     */
    private Mono<ServerResponse> listMyCoupons(ServerRequest request) {
        return resolveCustomer()
            .flatMap(customer -> {
                Pageable pageable = PageRequest.ofSize(Integer.MAX_VALUE);
                return couponService.listCustomerCoupons(customer.getId(), null, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page.getContent()));
    }

    /**
     * isAuthenticated emits a boolean, and the filter turns false into an empty Mono. An empty
     * Mono from currentUsername or ensureCustomerByUserId is also possible. switchIfEmpty maps
     * every one of these empty cases to the same BadRequestException. The exception is built
     * lazily by the supplier, so it only exists when needed.
     */
    private Mono<Customer> resolveCustomer() {
        return SecurityUtils.isAuthenticated()
            .filter(Boolean::booleanValue)
            .flatMap(ignore -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.authenticationRequired", null,
                "Customer must be authenticated.")));
    }
}
