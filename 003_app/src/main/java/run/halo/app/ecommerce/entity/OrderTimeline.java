/*
 * An entry of an order's timeline: a status change or a note by an admin.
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
 * 订单时间线：状态变化与管理员备注。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("order_timeline")
public class OrderTimeline {

    @Id
    private Long id;

    private Long orderId;

    private EventType type;

    private String content;

    private Instant createdAt;

    public enum EventType {
        CREATED,
        PAID,
        CANCELLED,
        FULFILLED,
        RECEIVED,
        DELETED,
        NOTE
    }
}
