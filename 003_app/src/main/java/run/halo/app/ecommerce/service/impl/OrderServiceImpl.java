/*
 * A customer's own orders, each found by order code through OrderLifecycle: the paged list, one
 * order, marking it received and cancelling it.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.service.OrderService;

/**
 * Each operation resolves the order through OrderLifecycle with the caller's customer id, so no
 * method here reaches an order by its code alone.
 */
@Service
@RequiredArgsConstructor
class OrderServiceImpl implements OrderService {

    private final OrderLifecycle lifecycle;

    @Override
    public Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable) {
        // The customer id comes from the argument, not from the query. A null query leaves keyword
        // and statuses null instead of failing.
        return lifecycle.page(AdminOrderQuery.builder()
            .customerId(customerId)
            .keyword(query == null ? null : query.keyword())
            .statuses(query == null ? null : query.statuses())
            .build(), pageable);
    }

    @Override
    public Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode) {
        // When find completes empty, toResponse never runs and the result is an empty Mono.
        return lifecycle.find(customerId, orderCode).flatMap(lifecycle::toResponse);
    }

    @Override
    public Mono<Void> markOrderAsReceived(Long customerId, String orderCode) {
        // then() drops the updated order, so callers see only completion or the error raised by
        // find or markReceived. cancelOrder below works the same way with cancel.
        return lifecycle.find(customerId, orderCode).flatMap(lifecycle::markReceived).then();
    }

    @Override
    public Mono<Void> cancelOrder(Long customerId, String orderCode) {
        return lifecycle.find(customerId, orderCode).flatMap(lifecycle::cancel).then();
    }
}
