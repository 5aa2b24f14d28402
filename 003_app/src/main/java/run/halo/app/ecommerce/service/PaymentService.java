/*
 * Starts the payment of a customer's order with one of its payment methods.
 */
package run.halo.app.ecommerce.service;

import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;

public interface PaymentService {

    /**
     * Opens a payment session for a customer's order that waits for payment.
     */
    Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange);
}
