/*
 * Lists payment sessions: every session of an order for the console, and only the successful ones
 * of a customer's own order for the user centre.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentSessionService;

@Service
@RequiredArgsConstructor
class PaymentSessionServiceImpl implements PaymentSessionService {

    private final OrderLifecycle lifecycle;

    private final PaymentSessionRepository paymentSessionRepository;

    @Override
    public Flux<PaymentSessionConsoleResponse> listByOrderId(Long orderId) {
        // The console view returns sessions of every status, ascending by id, with no customer
        // check. No order lookup happens either, so an unknown order id gives an empty stream
        // rather than an error.
        return paymentSessionRepository.findByOrderIdOrderByIdAsc(orderId)
            .map(PaymentSessionConsoleResponse::from);
    }

    @Override
    public Flux<PaymentSessionUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // Ownership comes from find(customerId, orderCode). If it emits nothing, no sessions are
        // queried and the stream is empty. Only SUCCEEDED sessions are returned, so the PENDING
        // sessions opened when a payment is initiated stay hidden from the customer.
        return lifecycle.find(customerId, orderCode)
            .flatMapMany(order -> paymentSessionRepository.findByOrderIdAndStatusOrderByIdAsc(
                order.getId(), PaymentSession.Status.SUCCEEDED))
            .map(PaymentSessionUcResponse::from);
    }
}
