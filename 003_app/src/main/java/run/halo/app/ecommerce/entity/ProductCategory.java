/*
 * A node of the product category tree; siblings are ordered by sortOrder.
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
 * Row of product_categories; Lombok supplies accessors, a builder and both constructors.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_categories")
public class ProductCategory {

    @Id
    private Long id;

    private String name;

    private String slug;

    private String image;

    private String description;

    /**
     * The tree link: each child points to its parent through this id, and a category that still
     * has children cannot be deleted.
     */
    private Long parentId;

    /**
     * Ranks this category only among the siblings that share its parentId.
     */
    private Integer sortOrder;

    private Instant createdAt;

    private Instant updatedAt;
}
