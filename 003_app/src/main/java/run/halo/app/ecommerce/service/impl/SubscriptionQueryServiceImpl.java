/*
 * Builds read-only subscription views for customers and for the console by loading Subscription
 * entities and turning them into SubscriptionResponse objects. Each response gets its plan name
 * added: per subscription through planService, or in one batch through planRepository for paged
 * lists. Customer data and an upcoming renewal are added where they apply. Customer-facing reads
 * check ownership and strip entitlements. The detail view also combines the plans the customer can
 * see, the first pending change and that change's unpaid order. A missing subscription raises
 * BadRequestException, while failed plan or customer lookups only leave those fields null.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.entity.SubscriptionChange;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.SubscriptionChangeResponse;
import run.halo.app.ecommerce.model.SubscriptionDetailResponse;
import run.halo.app.ecommerce.model.SubscriptionPlanResponse;
import run.halo.app.ecommerce.model.SubscriptionResponse;
import run.halo.app.ecommerce.model.SubscriptionStatsResponse;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.repository.SubscriptionRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.SubscriptionChangeQuoteService;
import run.halo.app.ecommerce.service.SubscriptionChangeService;
import run.halo.app.ecommerce.service.SubscriptionPlanService;
import run.halo.app.ecommerce.service.SubscriptionQueryService;
import run.halo.app.ecommerce.service.UpcomingRenewalFactory;

@Service
public class SubscriptionQueryServiceImpl implements SubscriptionQueryService {

    private final SubscriptionRepository subscriptionRepository;

    private final SubscriptionListQueries subscriptionListQueries;

    private final SubscriptionPlanRepository planRepository;

    private final SubscriptionPlanService planService;

    private final SubscriptionChangeService changeService;

    private final SubscriptionChangeQuoteService quoteService;

    private final OrderRepository orderRepository;

    private final UpcomingRenewalFactory upcomingRenewalFactory;

    private final CustomerService customerService;

    public SubscriptionQueryServiceImpl(
        SubscriptionRepository subscriptionRepository,
        SubscriptionListQueries subscriptionListQueries,
        SubscriptionPlanRepository planRepository,
        SubscriptionPlanService planService,
        @Lazy SubscriptionChangeService changeService,
        SubscriptionChangeQuoteService quoteService,
        OrderRepository orderRepository,
        UpcomingRenewalFactory upcomingRenewalFactory,
        CustomerService customerService
    ) {
        this.subscriptionRepository = subscriptionRepository;
        this.subscriptionListQueries = subscriptionListQueries;
        this.planRepository = planRepository;
        this.planService = planService;
        this.changeService = changeService;
        this.quoteService = quoteService;
        this.orderRepository = orderRepository;
        this.upcomingRenewalFactory = upcomingRenewalFactory;
        this.customerService = customerService;
    }

    @Override
    public Mono<SubscriptionResponse> getForCustomer(Long customerId, Long subscriptionId) {
        // The ownership check comes first, so another customer's id fails like a missing one. The
        // customer is passed as null, and entitlements are removed before the response leaves.
        return findOwned(customerId, subscriptionId)
            .flatMap(s -> toResponseWithUpcomingRenewal(s, null))
            .map(SubscriptionResponse::withoutEntitlements);
    }

    @Override
    public Mono<SubscriptionDetailResponse> getDetailForCustomer(Long customerId, Long subscriptionId) {
        // Starts from getForCustomer, so ownership is already checked and entitlements are already
        // stripped from the subscription in the detail.
        return getForCustomer(customerId, subscriptionId)
            .flatMap(subscription -> {
                var currentPlanId = subscription.planId();
                // Visible plans, limited to the current plan and the plans it can change to
                var plansMono = Mono.zip(
                    planService.listByProductId(subscription.productId())
                        .filter(plan -> isCustomerVisiblePlan(plan, currentPlanId))
                        .collectList(),
                    quoteService.changeableTargetPlanIds(
                        subscription.productId(), currentPlanId, subscription.quantity().intValue())
                )
                    .map(tuple -> tuple.getT1().stream()
                        .filter(plan -> Objects.equals(plan.id(), currentPlanId)
                            || tuple.getT2().contains(plan.id()))
                        .toList());
                // Only the first PENDING change is used. Wrapping it in Optional keeps the zip
                // below from completing empty, which would drop the whole detail when there is no
                // pending change.
                var pendingChangeMono = changeService.listChanges(subscription.id())
                    .filter(c -> c.status() == SubscriptionChange.Status.PENDING)
                    .next()
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());
                return Mono.zip(plansMono, pendingChangeMono)
                    .flatMap(tuple -> {
                        var pendingChange = tuple.getT2().orElse(null);
                        // The unpaid-order lookup needs the raw change, with its orderId. The copy
                        // stored in the detail has the order id and entitlements removed.
                        return resolveUnpaidRelatedOrder(pendingChange)
                            .map(unpaid -> new SubscriptionDetailResponse(
                                subscription,
                                tuple.getT1(),
                                pendingChange == null ? null : pendingChange.withoutOrderId().withoutEntitlements(),
                                unpaid.orElse(null)));
                    });
            });
    }

    @Override
    public Mono<Page<SubscriptionResponse>> listForCustomer(Long customerId, Subscription.Status status, Pageable pageable) {
        // An empty customer map is passed, so withCustomer receives null for every row. The
        // PageImpl is rebuilt only to strip entitlements, and it keeps the original pageable and
        // total.
        return subscriptionListQueries.page(customerId, null, status, null, pageable)
            .flatMap(page -> toResponsePage(page, Map.of()))
            .map(page -> new PageImpl<>(
                page.getContent().stream().map(SubscriptionResponse::withoutEntitlements).toList(),
                page.getPageable(), page.getTotalElements()));
    }

    @Override
    public Mono<SubscriptionResponse> getByCustomerAndProduct(Long customerId, Long productId) {
        // Resolves to empty when there is no current subscription. Unlike the other customer
        // reads, this one keeps entitlements in the response.
        return currentByCustomerAndProduct(customerId, productId)
            .flatMap(this::toResponse);
    }

    @Override
    public Mono<List<SubscriptionResponse>> listByCustomerAndProduct(Long customerId, Long productId) {
        // Live subscriptions first, then newest first
        return subscriptionRepository.findByCustomerIdAndProductId(customerId, productId)
            .sort(Comparator.comparing(Subscription::isLive).reversed()
                .thenComparing(Subscription::getId, Comparator.reverseOrder()))
            .concatMap(this::toResponse)
            .map(SubscriptionResponse::withoutEntitlements)
            .collectList();
    }

    @Override
    public Mono<SubscriptionResponse> get(Long subscriptionId) {
        // Has no ownership check. It also attaches the customer and the upcoming renewal, and a
        // failed customer lookup leaves the customer null instead of failing.
        return subscriptionRepository.findById(subscriptionId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.subscription.notFound",
                new Object[] {subscriptionId},
                "Subscription not found: " + subscriptionId)))
            .flatMap(subscription -> resolveCustomer(subscription.getCustomerId())
                .flatMap(customer -> toResponseWithUpcomingRenewal(subscription, customer.orElse(null))));
    }

    @Override
    public Mono<Map<String, Object>> getEffectiveEntitlements(Long customerId, Long productId) {
        // Only a live current subscription counts. A missing subscription, a non-live one, or null
        // entitlements or data all resolve to an empty map, never to an empty Mono.
        return currentByCustomerAndProduct(customerId, productId)
            .filter(Subscription::isLive)
            .map(subscription -> subscription.getEffectiveEntitlements() != null
                && subscription.getEffectiveEntitlements().getData() != null
                ? subscription.getEffectiveEntitlements().getData()
                : Map.<String, Object>of())
            .defaultIfEmpty(Map.of());
    }

    @Override
    public Mono<Page<SubscriptionResponse>> list(
        Long customerId, Long productId, Subscription.Status status, String keyword, Pageable pageable) {
        return subscriptionListQueries.page(customerId, productId, status, keyword, pageable)
            .flatMap(this::toConsoleResponsePage);
    }

    @Override
    public Mono<SubscriptionStatsResponse> getStats(Long productId, String keyword) {
        return subscriptionListQueries.stats(productId, keyword);
    }

    private Mono<Page<SubscriptionResponse>> toConsoleResponsePage(Page<Subscription> page) {
        // The distinct, non-null customer ids of the page are collected so the customers load in
        // one batch. An empty set skips the service call entirely.
        var customerIds = page.getContent().stream()
            .map(Subscription::getCustomerId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        var customers = customerIds.isEmpty()
            ? Mono.just(Map.<Long, CustomerResponse>of())
            : customerService.findAllByIds(customerIds)
                .map(CustomerResponse::toResponse)
                .collectMap(CustomerResponse::id);
        return customers.flatMap(map -> toResponsePage(page, map));
    }

    private Mono<Page<SubscriptionResponse>> toResponsePage(
        Page<Subscription> page, Map<Long, CustomerResponse> customers) {
        return planNames(page.getContent())
            .map(planNames -> {
                // Lookups are done by key, so a plan or customer that was not found leaves the
                // plan name or customer null instead of dropping the row.
                var responses = page.getContent().stream()
                    .map(
                        subscription -> SubscriptionResponse.from(
                                subscription, subscription.getTitle(), planNames.get(subscription.getPlanId()))
                            .withCustomer(customers.get(subscription.getCustomerId())))
                    .toList();
                return new PageImpl<>(responses, page.getPageable(), page.getTotalElements());
            });
    }

    private Mono<Map<Long, String>> planNames(List<Subscription> subscriptions) {
        // Plan ids are deduplicated through a Set so each plan is fetched once. Without any ids,
        // no repository query is made.
        var planIds = subscriptions.stream()
            .map(Subscription::getPlanId)
            .filter(Objects::nonNull)
            .collect(Collectors.toSet());
        if (planIds.isEmpty()) {
            return Mono.just(Map.of());
        }
        return planRepository.findAllById(planIds)
            .collectMap(SubscriptionPlan::getId, SubscriptionPlan::getName);
    }

    private Mono<Optional<SubscriptionDetailResponse.UnpaidRelatedOrder>> resolveUnpaidRelatedOrder(
        @Nullable SubscriptionChangeResponse pendingChange) {
        // Without a pending change or an order id, there is nothing to look up.
        if (pendingChange == null || pendingChange.orderId() == null) {
            return Mono.just(Optional.empty());
        }
        // A missing order, or an order whose status is PAID, resolves to an empty Optional. Any
        // other payment status is reported together with the change type's name.
        return orderRepository.findById(pendingChange.orderId())
            .filter(o -> o.getPaymentStatus() != Order.OrderPaymentStatus.PAID)
            .map(o -> Optional.of(new SubscriptionDetailResponse.UnpaidRelatedOrder(
                o.getOrderCode(), pendingChange.type().name())))
            .defaultIfEmpty(Optional.empty());
    }

    private Mono<Subscription> currentByCustomerAndProduct(Long customerId, Long productId) {
        // Resolves to empty when pickCurrent returns null, because justOrEmpty turns null into an
        // empty Mono.
        return subscriptionRepository.findByCustomerIdAndProductId(customerId, productId)
            .collectList()
            .flatMap(list -> Mono.justOrEmpty(Subscription.pickCurrent(list)));
    }

    private Mono<Subscription> findOwned(Long customerId, Long subscriptionId) {
        // Both the missing case and the foreign-owner case raise the same notFound error, so a
        // caller cannot tell whether the subscription exists for someone else.
        return subscriptionRepository.findById(subscriptionId)
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.subscription.notFound",
                new Object[] {subscriptionId},
                "Subscription not found: " + subscriptionId)))
            .filter(s -> s.getCustomerId().equals(customerId))
            .switchIfEmpty(Mono.error(() -> new BadRequestException(
                "problemDetail.ecommerce.subscription.notFound",
                new Object[] {subscriptionId},
                "Subscription not found: " + subscriptionId)));
    }

    private Mono<SubscriptionResponse> toResponseWithUpcomingRenewal(
        Subscription subscription, @Nullable CustomerResponse customer) {
        // A renewal that resolves empty leaves the response as it is instead of emptying the
        // result.
        return toResponse(subscription, customer)
            .flatMap(response -> upcomingRenewalFactory.resolve(subscription)
                .map(response::withUpcomingRenewal)
                .defaultIfEmpty(response));
    }

    private Mono<SubscriptionResponse> toResponse(Subscription subscription) {
        return toResponse(subscription, null);
    }

    private Mono<SubscriptionResponse> toResponse(
        Subscription subscription, @Nullable CustomerResponse customer) {
        // An empty Optional from resolvePlanName becomes a null plan name, never an empty Mono, so
        // the response is always built.
        return resolvePlanName(subscription.getPlanId())
            .map(planName -> SubscriptionResponse.from(
                    subscription, subscription.getTitle(), planName.orElse(null))
                .withCustomer(customer));
    }

    private Mono<Optional<CustomerResponse>> resolveCustomer(@Nullable Long customerId) {
        if (customerId == null) {
            return Mono.just(Optional.empty());
        }
        // Errors and empty results both become an empty Optional, so a failed customer lookup
        // never fails get().
        return customerService.findById(customerId)
            .map(CustomerResponse::toResponse)
            .map(Optional::ofNullable)
            .onErrorResume(ex -> Mono.just(Optional.empty()))
            .defaultIfEmpty(Optional.empty());
    }

    private Mono<Optional<String>> resolvePlanName(@Nullable Long planId) {
        if (planId == null) {
            return Mono.just(Optional.empty());
        }
        // Errors from planService.get, including a missing plan, are swallowed into an empty
        // Optional, so a broken plan reference only hides the name.
        return planService.get(planId)
            .map(SubscriptionPlanResponse::name)
            .map(Optional::ofNullable)
            .onErrorResume(ex -> Mono.just(Optional.empty()))
            .defaultIfEmpty(Optional.empty());
    }

    /**
     * The current plan stays visible even when its variant is not PUBLISHED, so a customer can
     * always see the plan they are on.
     */
    private boolean isCustomerVisiblePlan(SubscriptionPlanResponse plan, @Nullable Long currentPlanId) {
        return plan.variantStatus() == ProductVariant.ProductVariantStatus.PUBLISHED
            || Objects.equals(plan.id(), currentPlanId);
    }

}
