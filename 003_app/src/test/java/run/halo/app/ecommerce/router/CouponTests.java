/*
 * Exercises coupon claiming against an in-memory H2 database, both through the shop HTTP routes as
 * a signed-in customer and directly through CouponService. The first test walks the happy path and
 * its refusals: listing claimable coupons, claiming once, a refused second claim, the customer's
 * own list, an unknown id and an anonymous caller. It then switches the shop off through the
 * "ecommerce" ConfigMap and expects every route to return 404. The second test checks each limit
 * on a coupon: per-customer limit, total quantity, status and end time. Both tests share one
 * database, so assertions pick rows by id rather than by count.
 */
package run.halo.app.ecommerce.router;

import static org.assertj.core.api.Assertions.assertThat;
import static run.halo.app.TestSupport.code;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.test.web.reactive.server.WebTestClient;

import run.halo.app.TestSupport;
import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ReactiveExtensionClient;

@SpringBootTest(properties = {
    "spring.r2dbc.url=r2dbc:h2:mem:///coupon-tests;DB_CLOSE_DELAY=-1",
    "halo.work-dir=${java.io.tmpdir}/coupon-tests"})
@AutoConfigureWebTestClient
class CouponTests {

    @Autowired
    WebTestClient webClient;

    @Autowired
    UserService userService;

    @Autowired
    PasswordEncoder passwordEncoder;

    @Autowired
    ReactiveExtensionClient client;

    @Autowired
    CouponService couponService;

    @Autowired
    R2dbcEntityTemplate template;

    @Test
    void signedInCustomerClaimsACouponInTheShop() {
        // The password given here is the one TestSupport.as uses below to sign carol in.
        TestSupport.user(userService, passwordEncoder, "carol", "pass", "Carol", "13800138009");
        // An active coupon with no total cap, one claim per customer and no end time.
        var id = coupon(Coupon.CouponStatus.ACTIVE, null, 1, null);
        var carol = TestSupport.as(webClient, "carol", "pass");

        carol.get().uri("/shop/coupons/claimable").exchange().expectStatus().isOk()
            .expectBody().jsonPath("$[?(@.id == %d)].name".formatted(id)).isEqualTo("Coupon");
        // The claim returns the id of the new customer-coupon row, which is checked against the
        // list below.
        var claimed = carol.post().uri("/shop/coupons/{id}/claim", id).exchange()
            .expectStatus().isOk().expectBody(Long.class).returnResult().getResponseBody();
        // The per-customer limit is 1, so the same claim again is a 400.
        carol.post().uri("/shop/coupons/{id}/claim", id).exchange().expectStatus().isBadRequest();
        carol.get().uri("/shop/coupons/mine").exchange().expectStatus().isOk().expectBody()
            .jsonPath("$[0].id").isEqualTo(claimed)
            .jsonPath("$[0].status").isEqualTo("UNUSED")
            .jsonPath("$[0].coupon.id").isEqualTo(id);
        // A non-numeric id does not match the claim route and gives 404.
        carol.post().uri("/shop/coupons/abc/claim").exchange().expectStatus().isNotFound();
        // Without a signed-in user the route answers 400 with a sign-in message, not 401.
        webClient.get().uri("/shop/coupons/mine").exchange().expectStatus().isBadRequest()
            .expectBody().jsonPath("$.detail").isEqualTo("Sign in to continue.");

        // Setting shop.enabled to false hides every shop coupon route; 404 is expected, not 403.
        TestSupport.setting(client, "ecommerce", "shop", "{\"enabled\":false}");
        try {
            for (var path : List.of("/shop/coupons/claimable", "/shop/coupons/mine")) {
                carol.get().uri(path).exchange().expectStatus().isNotFound();
            }
            carol.post().uri("/shop/coupons/{id}/claim", id).exchange().expectStatus()
                .isNotFound();
        } finally {
            // Deleting the map restores the default shop setting for the other test; if the fetch
            // is empty, nothing is deleted.
            client.fetch(ConfigMap.class, "ecommerce").flatMap(client::delete).block();
        }
    }

    @Test
    void claimsStayWithinTheCouponsLimits() {
        var now = Instant.now();
        // twice has no total cap and allows 2 claims per customer; lastOne has a total of 1 and
        // allows 5 per customer.
        var twice = coupon(Coupon.CouponStatus.ACTIVE, null, 2, null);
        var lastOne = coupon(Coupon.CouponStatus.ACTIVE, 1, 5, null);
        var inactive = coupon(Coupon.CouponStatus.INACTIVE, null, 1, null);
        var expired = coupon(Coupon.CouponStatus.ACTIVE, null, 1, now.minus(1, ChronoUnit.DAYS));
        var later = coupon(Coupon.CouponStatus.ACTIVE, null, 1, now.plus(1, ChronoUnit.DAYS));

        // Worked example: inactive is excluded by status and expired by an end time one day ago,
        // while later ends tomorrow and stays claimable.
        assertThat(claimable(100L)).contains(twice, lastOne, later)
            .doesNotContain(inactive, expired);
        couponService.claim(twice, 100L).block();
        couponService.claim(twice, 100L).block();
        // Customer 100 already holds 2 of twice, so a third claim breaks the per-customer limit of
        // 2.
        assertThat(code(couponService.claim(twice, 100L))).endsWith("limitReached");
        assertThat(claimable(100L)).doesNotContain(twice);
        couponService.claim(lastOne, 100L).block();
        // lastOne's single unit went to customer 100, so customer 101 is refused as soldOut even
        // though 101's own limit of 5 is untouched.
        assertThat(code(couponService.claim(lastOne, 101L))).endsWith("soldOut");
        // The limit on twice applies per customer, so 101 can still claim it while 100 cannot.
        assertThat(claimable(101L)).contains(twice).doesNotContain(lastOne);
        assertThat(code(couponService.claim(inactive, 100L)))
            .endsWith("notClaimable");
        assertThat(code(couponService.claim(expired, 100L)))
            .endsWith("notClaimable");
        // An id that matches no coupon gives notFound, not notClaimable.
        assertThat(code(couponService.claim(-1L, 100L))).endsWith("notFound");

        // Customer 100 holds 3 unused coupons, two of twice and one of lastOne; the first listed
        // is lastOne, the most recent claim.
        var mine = couponService.listCustomerCoupons(100L, CustomerCoupon.Status.UNUSED,
            Pageable.ofSize(10)).block();
        assertThat(mine.getTotalElements()).isEqualTo(3);
        assertThat(mine.getContent().getFirst().coupon().id()).isEqualTo(lastOne);
        assertThat(couponService.listCustomerCoupons(100L, CustomerCoupon.Status.USED,
            Pageable.ofSize(10)).block().getTotalElements()).isZero();
    }

    // Inserts straight through the template, bypassing the service, with claimedQuantity 0 and a
    // fixed discount of 10; a null total means no cap.
    private long coupon(Coupon.CouponStatus status, Integer total, int perCustomer, Instant ends) {
        return template.insert(Coupon.builder().name("Coupon").status(status)
            .discountType(Coupon.DiscountType.FIXED_AMOUNT).discountValue(BigDecimal.TEN)
            .totalQuantity(total).claimedQuantity(0).perCustomerLimit(perCustomer)
            .endsAt(ends).build()).block().getId();
    }

    // A page size of 100 is large enough to hold every coupon these tests create.
    private List<Long> claimable(Long customerId) {
        return couponService.listClaimableCoupons(customerId, Pageable.ofSize(100)).block()
            .getContent().stream().map(CouponResponse::id).toList();
    }
}
