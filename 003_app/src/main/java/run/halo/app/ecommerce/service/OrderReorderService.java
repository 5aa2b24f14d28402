/*
 * Contract for reordering an existing order by id on behalf of a named operator, returning the
 * reorder result asynchronously.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.OrderReorderResponse;

public interface OrderReorderService {

    Mono<OrderReorderResponse> reorder(Long orderId, String operator);
}
