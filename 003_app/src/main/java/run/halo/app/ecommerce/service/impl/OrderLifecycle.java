/*
 * The steps every order goes through, shared by the console and the user centre: placing an order
 * from priced lines (tracked stock is taken), paying it (its payment session succeeds and external
 * systems are asked to deliver its subscription lines), cancelling it while unpaid (stock comes
 * back), fulfilling lines of a paid order, confirming receipt and soft deleting; each step leaves a
 * timeline entry. It also finds, pages and loads orders with their lines.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.reactive.TransactionalOperator;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.OrderItem;
import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.entity.PaymentSession;
import run.halo.app.ecommerce.event.SubscriptionFulfillmentRequestedEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.OrderItemResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.OrderShippingAddress;
import run.halo.app.ecommerce.repository.OrderItemRepository;
import run.halo.app.ecommerce.repository.OrderRepository;
import run.halo.app.ecommerce.repository.OrderTimelineRepository;
import run.halo.app.ecommerce.repository.PaymentSessionRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.infra.exception.NotFoundException;

@Component
@RequiredArgsConstructor
class OrderLifecycle {

    /**
     * Order codes are a 14-digit UTC timestamp to the second followed by six zero-padded random
     * digits; for example, a random value of 42 adds 000042.
     */
    private static final DateTimeFormatter CODE_TIME =
        DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneOffset.UTC);

    private final OrderRepository orderRepository;

    private final OrderItemRepository orderItemRepository;

    private final OrderTimelineRepository timelineRepository;

    private final ProductVariantRepository variantRepository;

    private final SubscriptionOrderLines subscriptionLines;

    private final AdminOrderQueries queries;

    private final PaymentSessionRepository paymentSessionRepository;

    private final ApplicationEventPublisher eventPublisher;

    private final TransactionalOperator tx;

    /**
     * The order id or code is passed as a string message argument.
     */
    private static NotFoundException notFound(Object order) {
        return new NotFoundException("problemDetail.ecommerce.order.notFound",
            new Object[] {String.valueOf(order)}, "Order not found: " + order);
    }

    /**
     * Whether the order waits for payment.
     */
    static boolean payable(Order order) {
        // Both conditions must hold, so a pending but already paid order, or an unpaid order that
        // is no longer pending, is not payable.
        return order.getStatus() == Order.OrderStatus.PENDING
            && order.getPaymentStatus() == Order.OrderPaymentStatus.UNPAID;
    }

    /**
     * Soft-deleted orders are treated as missing.
     */
    Mono<Order> find(Long orderId) {
        return orderRepository.findByIdAndDeletedAtIsNull(orderId)
            .switchIfEmpty(Mono.error(() -> notFound(orderId)));
    }

    /**
     * Matches on code and customer together, so another customer's code reports not found.
     */
    Mono<Order> find(Long customerId, String orderCode) {
        return orderRepository.findByOrderCodeAndCustomerIdAndDeletedAtIsNull(orderCode, customerId)
            .switchIfEmpty(Mono.error(() -> notFound(orderCode)));
    }

    /**
     * Static and taking the repository as an argument, it can be called without an instance;
     * content may be null.
     */
    static Mono<OrderTimeline> record(OrderTimelineRepository repository, Long orderId,
        OrderTimeline.EventType type, String content) {
        return repository.save(OrderTimeline.builder()
            .orderId(orderId)
            .type(type)
            .content(content)
            .createdAt(Instant.now())
            .build());
    }

    /**
     * Saves the order and its lines, which carry their unit prices; the amounts are summed here.
     */
    Mono<Order> place(Long customerId, List<OrderItem> items,
        OrderShippingAddress shippingAddress, String customerNotes) {
        var now = Instant.now();
        // The subtotal is the sum of line totals, and an empty item list gives zero. With discount
        // and shipping fixed at zero, total and payable both equal the subtotal.
        var subtotal = items.stream()
            .map(OrderItem::getTotalAmount)
            .reduce(BigDecimal.ZERO, BigDecimal::add);
        var order = Order.builder()
            .orderCode(CODE_TIME.format(now)
                + String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000)))
            .customerId(customerId)
            .status(Order.OrderStatus.PENDING)
            .paymentStatus(Order.OrderPaymentStatus.UNPAID)
            .fulfillmentStatus(Order.OrderFulfillmentStatus.UNFULFILLED)
            .refundStatus(Order.RefundStatus.NONE)
            .subtotalAmount(subtotal)
            .discountAmount(BigDecimal.ZERO)
            .shippingAmount(BigDecimal.ZERO)
            .totalAmount(subtotal)
            .payableAmount(subtotal)
            .paidAmount(BigDecimal.ZERO)
            .shippingAddress(shippingAddress)
            .customerNotes(customerNotes)
            .createdAt(now)
            .updatedAt(now)
            .build();
        // The order is saved first to obtain its id. Then each line gets that id and the same
        // createdAt and is saved in sequence; stock is taken and subscriptionLines.onPlaced runs
        // with the saved lines. A failure in any step rolls back the whole placement.
        return orderRepository.save(order)
            .flatMap(saved -> Flux.fromIterable(items)
                .doOnNext(item -> {
                    item.setOrderId(saved.getId());
                    item.setCreatedAt(now);
                })
                .concatMap(orderItemRepository::save)
                .collectList()
                .flatMap(savedItems -> moveStock(savedItems, -1)
                    .then(subscriptionLines.onPlaced(saved, savedItems)))
                .then(record(timelineRepository, saved.getId(), OrderTimeline.EventType.CREATED,
                    null))
                .thenReturn(saved))
            .as(tx::transactional);
    }

    /**
     * The order's newest pending payment session succeeds; without one, a manual payment is
     * recorded.
     */
    Mono<Order> markPaid(Order order) {
        // Rejected before any change, so an order that is not payable is left as it was.
        if (!payable(order)) {
            return Mono.error(refused("cannotMarkPaid", order));
        }
        var now = Instant.now();
        // The passed order object itself is changed before the save, and the full payable amount
        // is recorded as paid.
        order.setPaymentStatus(Order.OrderPaymentStatus.PAID);
        order.setPaidAmount(order.getPayableAmount());
        order.setPaidAt(now);
        order.setStatus(Order.OrderStatus.PROCESSING);
        order.setUpdatedAt(now);
        // Lines are loaded before the transaction and reused, both by onPaid and by the
        // fulfillment request after it.
        return items(order.getId()).flatMap(items -> orderRepository.save(order)
            .flatMap(saved -> subscriptionLines.onPaid(saved, items)
                .then(paymentSessionRepository.findByOrderIdAndStatusOrderByIdAsc(saved.getId(),
                        PaymentSession.Status.PENDING)
                    .last(PaymentSession.builder()
                        .orderId(saved.getId())
                        .paymentMethod(PaymentServiceImpl.MANUAL)
                        .createdAt(now)
                        .build())
                    .flatMap(session -> {
                        session.setAmount(saved.getPaidAmount());
                        session.setStatus(PaymentSession.Status.SUCCEEDED);
                        session.setPaidAt(now);
                        return paymentSessionRepository.save(session);
                    }))
                .then(record(timelineRepository, saved.getId(), OrderTimeline.EventType.PAID,
                    null))
                .thenReturn(saved))
            .as(tx::transactional)
            .doOnNext(saved -> requestSubscriptionFulfillment(saved, items)));
    }

    /**
     * Publishes the request for the paid order's unfulfilled subscription lines, if it has any.
     */
    boolean requestSubscriptionFulfillment(Order order, List<OrderItem> items) {
        // Only subscription lines not yet fulfilled are asked for; product lines and fulfilled
        // lines are skipped.
        var lineIds = items.stream()
            .filter(item -> item.getSubscriptionMetadata() != null
                && item.getFulfilledAt() == null)
            .map(OrderItem::getId)
            .toList();
        // With no such lines, no event is published and false tells the caller nothing was
        // requested.
        if (lineIds.isEmpty()) {
            return false;
        }
        eventPublisher.publishEvent(new SubscriptionFulfillmentRequestedEvent(this,
            order.getId(), order.getOrderCode(), lineIds));
        return true;
    }

    /**
     * The requested lines of a paid order, each of which must belong to it, be unfulfilled, and be
     * a subscription line exactly when subscription lines are asked for.
     */
    Mono<List<OrderItem>> unfulfilledLines(Order order, List<Long> itemIds,
        boolean subscriptionLines) {
        // Unpaid orders are refused before their lines are read.
        if (order.getPaymentStatus() != Order.OrderPaymentStatus.PAID) {
            return Mono.error(refused("notPaid", order));
        }
        return items(order.getId()).flatMap(items -> {
            var byId = items.stream()
                .collect(Collectors.toMap(OrderItem::getId, Function.identity()));
            var lines = new ArrayList<OrderItem>();
            // The LinkedHashSet drops repeated ids but keeps first-seen order, so [5, 3, 5] is
            // checked as [5, 3]. An empty id list yields an empty list without error.
            for (var id : new LinkedHashSet<>(itemIds)) {
                var item = byId.get(id);
                // Reasons are tried in order: absent from this order, then the wrong kind
                // (notSubscriptionLine when subscription lines are asked for and the line is not
                // one, subscriptionLine in the reverse case), then already fulfilled. The first
                // failing id ends the whole request.
                var reason = item == null ? "lineNotFound"
                    : (item.getSubscriptionMetadata() != null) != subscriptionLines
                    ? (subscriptionLines ? "notSubscriptionLine" : "subscriptionLine")
                    : item.getFulfilledAt() != null ? "lineFulfilled" : null;
                if (reason != null) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.fulfillment." + reason, new Object[] {id},
                        "Order item " + id + " cannot be fulfilled here: " + reason));
                }
                lines.add(item);
            }
            return Mono.just(lines);
        });
    }

    /**
     * Marks the lines fulfilled (by the fulfillment, or reported when it is null); the order is
     * fulfilled once all its lines are, partially fulfilled before.
     */
    Mono<Order> fulfil(Order order, List<OrderItem> lines, @Nullable Long fulfillmentId,
        @Nullable String content) {
        var now = Instant.now();
        // Lines are saved one after another with the same fulfilledAt. Then all lines are
        // reloaded, so the status also counts lines fulfilled by earlier calls. Example: an order
        // of 3 lines with 1 done, fulfilling the other 2, becomes FULFILLED. This method opens no
        // transaction of its own.
        return Flux.fromIterable(lines)
            .concatMap(item -> {
                item.setFulfillmentId(fulfillmentId);
                item.setFulfilledAt(now);
                return orderItemRepository.save(item);
            })
            .then(items(order.getId()))
            .flatMap(items -> {
                var all = items.stream().allMatch(item -> item.getFulfilledAt() != null);
                order.setFulfillmentStatus(all ? Order.OrderFulfillmentStatus.FULFILLED
                    : Order.OrderFulfillmentStatus.PARTIALLY_FULFILLED);
                // A partly fulfilled order has its fulfilledAt cleared, so the field is set only
                // while every line is done.
                order.setFulfilledAt(all ? now : null);
                order.setUpdatedAt(now);
                return orderRepository.save(order);
            })
            .flatMap(saved -> record(timelineRepository, saved.getId(),
                OrderTimeline.EventType.FULFILLED, content).thenReturn(saved));
    }

    /**
     * Only an unpaid order waiting for payment can be cancelled.
     */
    Mono<Order> cancel(Order order) {
        if (!payable(order)) {
            return Mono.error(refused("cannotCancel", order));
        }
        order.setStatus(Order.OrderStatus.CANCELLED);
        order.setUpdatedAt(Instant.now());
        // The cancelled order is saved, then every line's stock is given back (sign 1),
        // subscriptionLines.onCancelled runs and the timeline entry is written, all in one
        // transaction.
        return orderRepository.save(order)
            .flatMap(saved -> items(saved.getId())
                .flatMap(items -> moveStock(items, 1))
                .then(subscriptionLines.onCancelled(saved))
                .then(record(timelineRepository, saved.getId(),
                    OrderTimeline.EventType.CANCELLED, null))
                .thenReturn(saved))
            .as(tx::transactional);
    }

    /**
     * The customer confirms a paid order once it is fulfilled.
     */
    Mono<Order> markReceived(Order order) {
        // Both conditions must hold: a processing order whose lines are not all fulfilled, or a
        // fulfilled order in another status, is refused.
        if (order.getStatus() != Order.OrderStatus.PROCESSING
            || order.getFulfillmentStatus() != Order.OrderFulfillmentStatus.FULFILLED) {
            return Mono.error(refused("cannotMarkReceived", order));
        }
        var now = Instant.now();
        order.setStatus(Order.OrderStatus.COMPLETED);
        order.setConfirmAt(now);
        order.setUpdatedAt(now);
        return orderRepository.save(order)
            .flatMap(saved -> record(timelineRepository, saved.getId(),
                OrderTimeline.EventType.RECEIVED, null).thenReturn(saved))
            .as(tx::transactional);
    }

    Mono<Order> softDelete(Order order) {
        // No status is checked here; setting deletedAt hides the order from both find methods.
        var now = Instant.now();
        order.setDeletedAt(now);
        order.setUpdatedAt(now);
        return orderRepository.save(order)
            .flatMap(saved -> record(timelineRepository, saved.getId(),
                OrderTimeline.EventType.DELETED, null).thenReturn(saved))
            .as(tx::transactional);
    }

    /**
     * A page of the orders matching the query, with their lines.
     */
    Mono<Page<OrderResponse>> page(AdminOrderQuery query, Pageable pageable) {
        // An unpaged request becomes one query with no effective limit, starting at offset 0; the
        // pageable's sort is passed on as given.
        var limit = pageable.isPaged() ? pageable.getPageSize() : Integer.MAX_VALUE;
        var offset = pageable.isPaged() ? pageable.getOffset() : 0L;
        return Mono.zip(queries.selectIds(query, null, pageable.getSort(), limit, offset),
                queries.count(query))
            .flatMap(tuple -> load(tuple.getT1())
                .map(content -> new PageImpl<>(content, pageable, tuple.getT2())));
    }

    /**
     * The orders of the ids, in the order of the ids.
     */
    Mono<List<OrderResponse>> load(List<Long> ids) {
        // Returns at once for no ids, so no IN query with an empty list is issued.
        if (ids.isEmpty()) {
            return Mono.just(List.of());
        }
        // Orders are keyed by id, and lines are sorted by id ascending before being grouped by
        // order id. The output then follows the ids list: ids without an order are dropped, and an
        // order without lines gets an empty list.
        return Mono.zip(
                orderRepository.findAllById(ids).collectMap(Order::getId, Function.identity()),
                orderItemRepository.findAllByOrderIdIn(ids)
                    .sort((a, b) -> a.getId().compareTo(b.getId()))
                    .map(OrderItemResponse::from)
                    .collectMultimap(OrderItemResponse::orderId))
            .map(tuple -> ids.stream()
                .map(tuple.getT1()::get)
                .filter(Objects::nonNull)
                .map(order -> OrderResponse.from(order,
                    List.copyOf(tuple.getT2().getOrDefault(order.getId(), List.of()))))
                .toList());
    }

    Mono<OrderResponse> toResponse(Order order) {
        // The result is the one response built for this order's id.
        return load(List.of(order.getId())).map(List::getFirst);
    }

    Mono<List<OrderItem>> items(Long orderId) {
        // Reuses the multi-order query with a single id.
        return orderItemRepository.findAllByOrderIdIn(List.of(orderId)).collectList();
    }

    /**
     * Takes (sign -1) or gives back (sign 1) the quantities of product lines whose variant tracks
     * stock.
     */
    private Mono<Void> moveStock(List<OrderItem> items, int sign) {
        // Quantities of lines sharing a variant are merged; two lines of variant 7 with 2 and 3
        // give 5. Subscription lines and lines without a variant or quantity are left out.
        Map<Long, Integer> quantities = items.stream()
            .filter(item -> item.getSubscriptionMetadata() == null
                && item.getProductVariantId() != null && item.getQuantity() != null)
            .collect(Collectors.toMap(OrderItem::getProductVariantId, OrderItem::getQuantity,
                Integer::sum));
        if (quantities.isEmpty()) {
            return Mono.empty();
        }
        // Variants that do not track inventory are skipped. A null stock counts as 0, so taking 5
        // from stock 10 leaves 5, and giving 2 back to a null stock sets it to 2.
        return variantRepository.findAllById(quantities.keySet())
            .filter(variant -> Boolean.TRUE.equals(variant.getTrackInventory()))
            .concatMap(variant -> {
                var stock = variant.getStock() == null ? 0 : variant.getStock();
                variant.setStock(stock + sign * quantities.get(variant.getId()));
                return variantRepository.save(variant);
            })
            .then();
    }

    /**
     * The order code is the message argument, and the reason completes the code, for example
     * problemDetail.ecommerce.order.cannotCancel.
     */
    static BadRequestException refused(String reason, Order order) {
        return new BadRequestException("problemDetail.ecommerce.order." + reason,
            new Object[] {order.getOrderCode()},
            "Order " + order.getOrderCode() + " does not allow this: " + reason);
    }
}
