/*
 * Records the subscription lines that external systems report as delivered, in one transaction
 * through OrderLifecycle, and asks them again to fulfil a paid order's pending subscription lines.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.FulfillmentReportRequest;
import run.halo.app.ecommerce.model.FulfillmentReportResponse;
import run.halo.app.ecommerce.service.SubscriptionFulfillmentService;

@Service
@RequiredArgsConstructor
class SubscriptionFulfillmentServiceImpl implements SubscriptionFulfillmentService {

    private final OrderLifecycle lifecycle;

    private final TransactionalOperator tx;

    @Override
    public Mono<FulfillmentReportResponse> reportFulfillment(Long orderId,
        FulfillmentReportRequest request) {
        // The lines come from lifecycle.unfulfilledLines for the requested item ids. The response
        // echoes the ids of those lines together with the order's fulfillment status as fulfil
        // saved it. Because the chain runs under tx, a failure partway commits none of the writes.
        return lifecycle.find(orderId)
            .flatMap(order -> lifecycle.unfulfilledLines(order, request.orderItemIds(), true)
                .flatMap(lines -> lifecycle.fulfil(order, lines, null, request.note())
                    .map(saved -> new FulfillmentReportResponse(orderId,
                        lines.stream().map(OrderItem::getId).toList(),
                        saved.getFulfillmentStatus()))))
            .as(tx::transactional);
    }

    /**
     * Refused for an unpaid order, or one without unfulfilled subscription lines.
     */
    @Override
    public Mono<Void> sendFulfillmentRequest(Long orderId) {
        return lifecycle.find(orderId)
            .flatMap(order -> {
                // Payment is checked before any items are read, so an unpaid order fails with
                // "notPaid" even when it has pending subscription lines.
                if (order.getPaymentStatus() != Order.OrderPaymentStatus.PAID) {
                    return Mono.error(OrderLifecycle.refused("notPaid", order));
                }
                // requestSubscriptionFulfillment serves as a filter. A false result empties the
                // Mono, and switchIfEmpty turns that into "noPendingSubscriptionLines". then()
                // discards the items themselves.
                return lifecycle.items(orderId)
                    .filter(items -> lifecycle.requestSubscriptionFulfillment(order, items))
                    .switchIfEmpty(Mono.error(() -> OrderLifecycle.refused(
                        "noPendingSubscriptionLines", order)));
            })
            .then();
    }
}
