/*
 * A shopping cart line: one row per customer and product variant, holding the quantity.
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
 * 购物车项：每个客户每个规格一行。
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("cart_items")
public class CartItem {

    @Id
    private Long id;

    private Long customerId;

    private Long productVariantId;

    private Integer quantity;

    private Instant createdAt;

    private Instant updatedAt;
}
