/*
 * Fulfils order lines through OrderLifecycle and lists an order's fulfillments with the lines each
 * delivered. A new fulfillment is saved and its lines marked fulfilled in one transaction; the user
 * centre sees only the customer's own orders.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Fulfillment;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.repository.FulfillmentRepository;
import run.halo.app.ecommerce.service.FulfillmentService;

@Service
@RequiredArgsConstructor
class FulfillmentServiceImpl implements FulfillmentService {

    private final OrderLifecycle lifecycle;

    private final FulfillmentRepository fulfillmentRepository;

    private final TransactionalOperator tx;

    /**
     * Oldest first, each with the ids of the lines it delivered.
     */
    @Override
    public Flux<FulfillmentConsoleResponse> listByOrderId(Long orderId) {
        // Fulfillments and the order's lines load independently, then each fulfillment gets the
        // ids of the lines whose fulfillmentId equals its id, sorted ascending. A fulfillment that
        // no line points to gets an empty list.
        return Mono.zip(fulfillmentRepository.findByOrderIdOrderByIdAsc(orderId).collectList(),
                lifecycle.items(orderId))
            .flatMapIterable(tuple -> tuple.getT1().stream()
                .map(fulfillment -> FulfillmentConsoleResponse.from(fulfillment,
                    tuple.getT2().stream()
                        .filter(item -> fulfillment.getId().equals(item.getFulfillmentId()))
                        .map(OrderItem::getId)
                        .sorted()
                        .toList()))
                .toList());
    }

    @Override
    public Mono<FulfillmentConsoleResponse> createFulfillment(Long orderId,
        FulfillmentRequest request) {
        // find rejects a missing or soft-deleted order. unfulfilledLines with false refuses
        // subscription lines and unpaid orders. The fulfillment is saved first so its generated id
        // can be written onto the lines, and its method name becomes the timeline content. The
        // transaction removes the fulfillment row again if marking the lines fails.
        return lifecycle.find(orderId)
            .flatMap(order -> lifecycle.unfulfilledLines(order, request.orderItemIds(), false)
                .flatMap(lines -> fulfillmentRepository.save(Fulfillment.builder()
                        .orderId(orderId)
                        .method(request.method())
                        .trackingNumber(request.trackingNumber())
                        .createdAt(Instant.now())
                        .build())
                    .flatMap(fulfillment -> lifecycle.fulfil(order, lines, fulfillment.getId(),
                            request.method().name())
                        .thenReturn(FulfillmentConsoleResponse.from(fulfillment,
                            lines.stream().map(OrderItem::getId).toList())))))
            .as(tx::transactional);
    }

    @Override
    public Flux<FulfillmentUcResponse> listByOrderCode(String orderCode, Long customerId) {
        // The lookup by customer and code limits the user centre to the customer's own non-deleted
        // orders; any other code is a NotFoundException.
        return lifecycle.find(customerId, orderCode)
            .flatMapMany(order -> listByOrderId(order.getId()))
            .map(FulfillmentUcResponse::from);
    }
}
