/*
 * Reads an order's timeline entries, oldest first, and records an admin's trimmed note on an
 * existing order.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.OrderTimeline;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.repository.OrderTimelineRepository;
import run.halo.app.ecommerce.service.OrderTimelineService;

@Service
@RequiredArgsConstructor
class OrderTimelineServiceImpl implements OrderTimelineService {

    private final OrderTimelineRepository timelineRepository;

    private final OrderLifecycle lifecycle;

    @Override
    public Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId) {
        // No order lookup happens here, so an unknown order id gives an empty stream rather than
        // an error. Entries come ascending by id.
        return timelineRepository.findByOrderIdOrderByIdAsc(orderId)
            .map(AdminOrderTimelineResponse::from);
    }

    @Override
    public Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId,
        OrderTimelineNoteRequest request) {
        // find only gates on existence: the order value is unused, and when find completes empty
        // nothing is recorded and the result is empty. The content is trimmed before it is stored,
        // and a null content would throw on trim.
        return lifecycle.find(orderId)
            .flatMap(order -> OrderLifecycle.record(timelineRepository, orderId,
                OrderTimeline.EventType.NOTE, request.content().trim()))
            .map(AdminOrderTimelineResponse::from);
    }
}
