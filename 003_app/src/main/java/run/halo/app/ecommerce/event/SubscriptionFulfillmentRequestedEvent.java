/*
 * Asks the external systems that deliver subscriptions to fulfil the subscription lines of a paid
 * order; they report back through the console's fulfillment-reports route.
 */
package run.halo.app.ecommerce.event;

import java.util.List;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class SubscriptionFulfillmentRequestedEvent extends ApplicationEvent {

    private final Long orderId;

    private final String orderCode;

    private final List<Long> orderItemIds;

    public SubscriptionFulfillmentRequestedEvent(Object source, Long orderId, String orderCode,
        List<Long> orderItemIds) {
        super(source);
        this.orderId = orderId;
        this.orderCode = orderCode;
        this.orderItemIds = orderItemIds;
    }
}
