/*
 * The timeline of an order for the console: its entries, and the notes an admin adds to it.
 */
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
