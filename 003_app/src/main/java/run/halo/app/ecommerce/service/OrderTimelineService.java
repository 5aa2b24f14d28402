package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;

public interface OrderTimelineService {

    /**
     * Oldest first.
     */
    Flux<AdminOrderTimelineResponse> listByOrderId(Long orderId);

    Mono<AdminOrderTimelineResponse> addAdminNote(Long orderId, OrderTimelineNoteRequest request);
}
