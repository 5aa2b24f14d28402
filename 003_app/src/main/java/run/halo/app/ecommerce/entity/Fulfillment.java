/*
 * A fulfillment (shipment) of order lines, started from the console for the lines other than
 * subscription lines of a paid order; each line it delivers points to it through fulfillmentId.
 */
package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 履约（发货）：控制台对已支付订单的非订阅行发起，行的 fulfillmentId 指向它。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("fulfillments")
public class Fulfillment {

    @Id
    private Long id;

    private Long orderId;

    private Method method;

    private String trackingNumber;

    private Instant createdAt;

    public enum Method {
        SHIPPING,
        PICKUP,
        NO_SHIPPING
    }
}
