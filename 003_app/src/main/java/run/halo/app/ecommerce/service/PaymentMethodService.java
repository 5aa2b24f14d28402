/*
 * Lists the payment methods a customer can pay an order with.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;

public interface PaymentMethodService {

    /**
     * The methods a customer can pay their order with; none once the order no longer waits for
     * payment.
     */
    Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange);
}
