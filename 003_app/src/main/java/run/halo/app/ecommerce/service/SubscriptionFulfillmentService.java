/*
 * Subscription lines are delivered by external systems: they are asked by a
 * SubscriptionFulfillmentRequestedEvent when the order is paid, and report the delivered lines
 * back.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.FulfillmentReportRequest;
import run.halo.app.ecommerce.model.FulfillmentReportResponse;

public interface SubscriptionFulfillmentService {

    Mono<FulfillmentReportResponse> reportFulfillment(Long orderId,
        FulfillmentReportRequest request);

    /**
     * Publishes the request again for the paid order's unfulfilled subscription lines.
     */
    Mono<Void> sendFulfillmentRequest(Long orderId);
}
