/*
 * Serves a customer's coupons over R2DBC. Claimable coupons are found by one SQL filter (status,
 * time window, stock and the customer's own claims). A claim runs in one transaction: the coupon's
 * claimed quantity is raised first, which locks its row, then the customer's claims are counted
 * against the limit and the new customer coupon is inserted.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.data.relational.core.query.Criteria.where;
import static org.springframework.data.relational.core.query.Query.query;

import java.time.Instant;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Coupon;
import run.halo.app.ecommerce.entity.CustomerCoupon;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CouponResponse;
import run.halo.app.ecommerce.model.CustomerCouponResponse;
import run.halo.app.ecommerce.service.CouponService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class CouponServiceImpl implements CouponService {

    /**
     * ACTIVE, inside the time window, not sold out, and claimed fewer times than the
     * per-customer limit by this customer.
     */
    private static final String CLAIMABLE = """
        FROM coupons c WHERE c.status = :status
        AND (c.starts_at IS NULL OR c.starts_at <= :now)
        AND (c.ends_at IS NULL OR c.ends_at > :now)
        AND (c.total_quantity IS NULL OR c.claimed_quantity < c.total_quantity)
        AND (SELECT COUNT(*) FROM customer_coupons cc
             WHERE cc.coupon_id = c.id AND cc.customer_id = :customerId) < c.per_customer_limit
        """;

    /**
     * Runs the entity queries and inserts, and its converter also maps the raw rows of the
     * claimable query to Coupon.
     */
    private final R2dbcEntityTemplate template;

    /**
     * Runs raw SQL: the claimable filter and the conditional stock update in claim.
     */
    private final DatabaseClient databaseClient;

    /**
     * Wraps claim so the stock increment, the limit check and the insert commit or roll back
     * together.
     */
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<Page<CouponResponse>> listClaimableCoupons(Long customerId, Pageable pageable) {
        // One instant is bound to both queries, so the page content and the total count judge the
        // time window against the same moment.
        var now = Instant.now();
        // The page is always ordered by id descending, and the pageable's own sort is not applied.
        // Its size and offset go into LIMIT and OFFSET; zero-based page 2 of size 10 gives offset
        // 20.
        var content = claimable("SELECT c.* " + CLAIMABLE
            + " ORDER BY c.id DESC LIMIT :limit OFFSET :offset", customerId, now)
            .bind("limit", pageable.getPageSize())
            .bind("offset", pageable.getOffset())
            .map((row, metadata) -> template.getConverter().read(Coupon.class, row, metadata))
            .all()
            .map(CouponResponse::from)
            .collectList();
        // The count reuses the same filter text, so the total matches what the content query can
        // page through; column 0 of the single row holds COUNT(*).
        var total = claimable("SELECT COUNT(*) " + CLAIMABLE, customerId, now)
            .map(row -> row.get(0, Long.class))
            .one();
        // Both queries run independently, and the page total comes from the count, not from the
        // size of the content list.
        return Mono.zip(content, total)
            .map(tuple -> new PageImpl<>(tuple.getT1(), pageable, tuple.getT2()));
    }

    /**
     * Binds the three named parameters that CLAIMABLE uses, with the status bound as the enum's
     * name string; callers bind any further parameters their SQL adds, such as limit and offset.
     */
    private DatabaseClient.GenericExecuteSpec claimable(String sql, Long customerId, Instant now) {
        return databaseClient.sql(sql)
            .bind("status", Coupon.CouponStatus.ACTIVE.name())
            .bind("now", now)
            .bind("customerId", customerId);
    }

    @Override
    public Mono<Long> claim(long couponId, Long customerId) {
        // The stock update comes first: it locks the coupon row until the transaction ends, so
        // concurrent claims of one coupon count the customer's claims one after another.
        return Mono.defer(() -> {
            // Inside defer, so each subscription takes its own current time rather than the time
            // the Mono was built.
            var now = Instant.now();
            // A missing coupon is a NotFoundException; an existing one outside its window is
            // notClaimable. The start is inclusive and the end exclusive, as in CLAIMABLE, so a
            // coupon whose ends_at equals now is already refused.
            return template.selectOne(query(where("id").is(couponId)), Coupon.class)
                .switchIfEmpty(Mono.error(() -> new NotFoundException(
                    "problemDetail.ecommerce.coupon.notFound", new Object[] {couponId},
                    "Coupon not found.")))
                .filter(coupon -> coupon.getStatus() == Coupon.CouponStatus.ACTIVE
                    && (coupon.getStartsAt() == null || !coupon.getStartsAt().isAfter(now))
                    && (coupon.getEndsAt() == null || coupon.getEndsAt().isAfter(now)))
                .switchIfEmpty(Mono.error(() -> error("notClaimable",
                    "The coupon cannot be claimed now.")))
                .flatMap(coupon -> databaseClient.sql("""
                        UPDATE coupons SET claimed_quantity = claimed_quantity + 1
                        WHERE id = :id
                        AND (total_quantity IS NULL OR claimed_quantity < total_quantity)""")
                    .bind("id", couponId)
                    .fetch()
                    .rowsUpdated()
                    .filter(updated -> updated > 0)
                    .switchIfEmpty(Mono.error(() -> error("soldOut",
                        "The coupon has been claimed out.")))
                    .then(template.count(query(where("couponId").is(couponId)
                        .and("customerId").is(customerId)), CustomerCoupon.class))
                    .filter(claimed -> claimed < coupon.getPerCustomerLimit())
                    .switchIfEmpty(Mono.error(() -> error("limitReached",
                        "You have already claimed this coupon.")))
                    .then(template.insert(CustomerCoupon.builder()
                        .couponId(couponId)
                        .customerId(customerId)
                        .status(CustomerCoupon.Status.UNUSED)
                        .claimedAt(now)
                        .build())))
                .map(CustomerCoupon::getId);
        }).as(transactionalOperator::transactional);
    }

    @Override
    public Mono<Page<CustomerCouponResponse>> listCustomerCoupons(Long customerId,
        CustomerCoupon.@Nullable Status status, Pageable pageable) {
        // Customer id is always a filter; status is added only when given, so a null status lists
        // coupons of every status.
        var criteria = where("customerId").is(customerId);
        if (status != null) {
            criteria = criteria.and("status").is(status);
        }
        // An unsorted pageable falls back to newest first by id; a sorted one keeps its own sort.
        var sort = pageable.getSort().isSorted() ? pageable.getSort() : Sort.by("id").descending();
        var content = template.select(query(criteria).with(pageable).sort(sort),
                CustomerCoupon.class)
            .collectList()
            .flatMap(this::withCoupons);
        // The count uses the criteria without paging, so the total covers every matching coupon of
        // the customer.
        return Mono.zip(content, template.count(query(criteria), CustomerCoupon.class))
            .map(tuple -> new PageImpl<>(tuple.getT1(), pageable, tuple.getT2()));
    }

    private Mono<List<CustomerCouponResponse>> withCoupons(List<CustomerCoupon> claimed) {
        // Distinct coupon ids go into one IN query. An empty page returns at once, without issuing
        // a query with an empty IN list.
        var couponIds = claimed.stream().map(CustomerCoupon::getCouponId).distinct().toList();
        if (couponIds.isEmpty()) {
            return Mono.just(List.of());
        }
        // The result keeps the order of the claimed list. A customer coupon whose coupon row is
        // not found is still returned, with a null coupon.
        return template.select(query(where("id").in(couponIds)), Coupon.class)
            .collectMap(Coupon::getId, Function.identity())
            .map(coupons -> claimed.stream()
                .map(customerCoupon -> CustomerCouponResponse.from(customerCoupon,
                    coupons.containsKey(customerCoupon.getCouponId())
                        ? CouponResponse.from(coupons.get(customerCoupon.getCouponId())) : null))
                .collect(Collectors.toList()));
    }

    /**
     * Coupon errors carry no message arguments; the code is prefixed with
     * problemDetail.ecommerce.coupon.
     */
    private static BadRequestException error(String code, String detail) {
        return new BadRequestException("problemDetail.ecommerce.coupon." + code, null, detail);
    }
}
