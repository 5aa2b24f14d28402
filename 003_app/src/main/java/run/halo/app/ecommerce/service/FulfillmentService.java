/*
 * Fulfillments of orders: those of an order for the console, fulfilling lines of a paid order, and
 * those of a customer's order for the user centre.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;

public interface FulfillmentService {

    Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId);

    /**
     * Fulfils unfulfilled lines of a paid order, other than subscription lines.
     */
    Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId, FulfillmentRequest request);

    Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId);
}
