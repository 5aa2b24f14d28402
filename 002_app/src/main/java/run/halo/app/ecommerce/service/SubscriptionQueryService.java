/*
 * Declares the read side of subscriptions as reactive calls: customer-scoped lookups, console
 * lookup by id, filtered paged listing, status counts, and effective entitlements returned as a
 * string-keyed map.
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

public interface SubscriptionQueryService {

    Mono<SubscriptionResponse> getForCustomer(Long customerId, Long productId);

    Mono<SubscriptionDetailResponse> getDetailForCustomer(Long customerId, Long subscriptionId);

    Mono<SubscriptionResponse> getByCustomerAndProduct(Long customerId, Long productId);

    Mono<List<SubscriptionResponse>> listByCustomerAndProduct(Long customerId, Long productId);

    Mono<Page<SubscriptionResponse>> listForCustomer(Long customerId, Subscription.Status status, Pageable pageable);

    Mono<SubscriptionResponse> get(Long subscriptionId);

    /**
     * The console entitlements route places this map, unchanged, under the key entitlements next
     * to the customer and product ids.
     */
    Mono<Map<String, Object>> getEffectiveEntitlements(Long customerId, Long productId);

    /**
     * The console list route passes null for each absent filter and for a blank keyword, so
     * implementations receive null to mean no filter.
     */
    Mono<Page<SubscriptionResponse>> list(Long customerId, Long productId, Subscription.Status status, String keyword,
        Pageable pageable);

    /**
     * Takes no customerId or status; the console stats route forwards only productId and keyword,
     * each null when absent or blank.
     */
    Mono<SubscriptionStatsResponse> getStats(Long productId, String keyword);
}
