/*
 * Console operations on orders: paged search, creating an order for a user, previewing a
 * subscription line, reading one order, soft deleting it, marking it paid and cancelling it.
 */
package run.halo.app.ecommerce.service;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminSubscriptionLineResponse;

public interface AdminOrderService {

    Mono<Page<AdminOrderResponse>> pageOrders(AdminOrderQuery query, Pageable pageable);

    Mono<AdminOrderResponse> createOrder(AdminOrderCreateRequest request);

    Mono<AdminSubscriptionLineResponse> previewSubscriptionLine(String username,
        Long productVariantId);

    Mono<AdminOrderResponse> getOrderById(Long orderId);

    /**
     * Soft delete: the order stays stored with deletedAt set and leaves every list and lookup.
     */
    Mono<Void> deleteOrder(Long orderId);

    Mono<Void> markOrderAsPaid(Long orderId);

    Mono<Void> cancelOrder(Long orderId);
}
