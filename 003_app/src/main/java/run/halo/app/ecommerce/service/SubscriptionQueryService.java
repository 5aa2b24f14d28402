/*
 * Read-only contract for subscriptions: customer-scoped lookups by subscription id or product,
 * paged listings for one customer or across all subscriptions with optional filters, status
 * counts, and a snapshot of effective entitlements as a key-value map. Lookups that take a
 * customer id alongside a subscription id tie the result to that customer.
 */
package run.halo.app.ecommerce.service;

import java.util.List;
import java.util.Map;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.model.SubscriptionDetailResponse;
import run.halo.app.ecommerce.model.SubscriptionResponse;
import run.halo.app.ecommerce.model.SubscriptionStatsResponse;

/**
 * The general list method filters by customer, product, status and keyword at once, with paging
 * from the Pageable.
 */
public interface SubscriptionQueryService {
    /**
     * Get subscription for a customer
     */
    Mono<SubscriptionResponse> getForCustomer(Long customerId, Long subscriptionId);

    /**
     * Get subscription detail for a customer
     */
    Mono<SubscriptionDetailResponse> getDetailForCustomer(Long customerId, Long subscriptionId);

    /**
     * Get subscription for a customer and product
     */
    Mono<SubscriptionResponse> getByCustomerAndProduct(Long customerId, Long productId);

    /**
     * List subscriptions for a customer and product
     */
    Mono<List<SubscriptionResponse>> listByCustomerAndProduct(Long customerId, Long productId);

    /**
     * List subscriptions for a customer
     */
    Mono<Page<SubscriptionResponse>> listForCustomer(Long customerId, Subscription.Status status,
        Pageable pageable);

    /**
     * Get subscription by id
     */
    Mono<SubscriptionResponse> get(Long subscriptionId);

    /**
     * Get effective entitlements snapshot for a customer/product. The console entitlements route
     * places this map, unchanged, under the key entitlements next to the customer and product ids.
     */
    Mono<Map<String, Object>> getEffectiveEntitlements(Long customerId, Long productId);

    /**
     * List subscriptions. The console list route passes null for each absent filter and for a
     * blank keyword, so implementations receive null to mean no filter.
     */
    Mono<Page<SubscriptionResponse>> list(Long customerId, Long productId, Subscription.Status status,
        String keyword, Pageable pageable);

    /**
     * Takes no customerId or status; the console stats route forwards only productId and keyword,
     * each null when absent or blank.
     */
    Mono<SubscriptionStatsResponse> getStats(Long productId, String keyword);
}
