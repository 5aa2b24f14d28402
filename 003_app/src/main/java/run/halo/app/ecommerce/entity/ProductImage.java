/*
 * One image of a product, shown in sortOrder.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Row of product_images; a product may have many, each linked by productId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_images")
public class ProductImage {

    @Id
    private Long id;

    private Long productId;

    private String imageUrl;

    /**
     * Relative to the same product's other images only, not to images of other products.
     */
    private Integer sortOrder;
}
