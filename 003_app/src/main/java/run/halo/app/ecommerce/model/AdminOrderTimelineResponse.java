/*
 * An entry of an order's timeline as the console shows it: its type, its content and when it was
 * made.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;

import run.halo.app.ecommerce.entity.OrderTimeline;

public record AdminOrderTimelineResponse(
    Long id,
    Long orderId,
    OrderTimeline.EventType type,
    String content,
    Instant createdAt
) {

    public static AdminOrderTimelineResponse from(OrderTimeline entry) {
        return new AdminOrderTimelineResponse(entry.getId(), entry.getOrderId(), entry.getType(),
            entry.getContent(), entry.getCreatedAt());
    }
}
