package run.halo.app.ecommerce.entity;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * 订阅计划：订阅型商品的一个可售规格（variantId），价格取自该规格。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("subscription_plans")
public class SubscriptionPlan {

    @Id
    private Long id;

    private Long productId;

    private Long variantId;

    private String name;

    private Instant createdAt;

    private Instant updatedAt;
}
