/*
 * The payment sessions of an order: all of them for the console, and the successful ones of a
 * customer's order for the user centre.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;

public interface PaymentSessionService {

    /**
     * Every session of the order, oldest first.
     */
    Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId);

    /**
     * The successful sessions of the customer's order.
     */
    Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId);
}
