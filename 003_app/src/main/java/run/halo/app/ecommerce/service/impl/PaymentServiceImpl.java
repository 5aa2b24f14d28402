/*
 * Stand-in for the payment providers, which are billing hosts and are not rebuilt here. It offers
 * one payment method, "manual" (the customer pays by arrangement with the shop): initiating a
 * payment opens a pending payment session for the payable amount and nothing more. It never
 * reports a payment as made; the order stays unpaid until the console marks it paid, which makes
 * that session succeed (OrderLifecycle.markPaid).
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;

@Service
@RequiredArgsConstructor
class PaymentServiceImpl implements PaymentService, PaymentMethodService {

    static final String MANUAL = "manual";

    private static final PaymentMethodPublicResponse MANUAL_METHOD =
        new PaymentMethodPublicResponse(MANUAL, "Manual payment",
            "Pay as agreed with the shop; the shop confirms the payment.");

    private final OrderLifecycle lifecycle;

    private final PaymentSessionRepository paymentSessionRepository;

    @Override
    public Flux<PaymentMethodPublicResponse> listAvailable(Long customerId, String orderCode,
        ServerWebExchange exchange) {
        return lifecycle.find(customerId, orderCode)
            .filter(OrderLifecycle::payable)
            .map(order -> MANUAL_METHOD)
            .flux();
    }

    @Override
    public Mono<PaymentInitiateResponse> initiatePayment(String orderCode, Long customerId,
        PaymentInitiateRequest request, ServerWebExchange exchange) {
        return lifecycle.find(customerId, orderCode)
            .flatMap(order -> {
                if (!OrderLifecycle.payable(order)) {
                    return Mono.error(OrderLifecycle.refused("notPayable", order));
                }
                if (!MANUAL.equals(request.paymentMethod())) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.payment.methodUnavailable",
                        new Object[] {request.paymentMethod()},
                        "Payment method " + request.paymentMethod() + " is not available"));
                }
                return paymentSessionRepository.save(PaymentSession.builder()
                    .orderId(order.getId())
                    .paymentMethod(MANUAL)
                    .amount(order.getPayableAmount())
                    .status(PaymentSession.Status.PENDING)
                    .createdAt(Instant.now())
                    .build());
            })
            .map(session -> new PaymentInitiateResponse(session.getId(), orderCode,
                session.getPaymentMethod(), session.getAmount(), session.getStatus()));
    }
}
