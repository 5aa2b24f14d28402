/*
 * Contract for reordering one of a customer's orders, found by its order code, returning the
 * reorder result asynchronously.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.OrderReorderResponse;

public interface OrderReorderService {

    Mono<OrderReorderResponse> reorder(Long customerId, String orderCode);
}
