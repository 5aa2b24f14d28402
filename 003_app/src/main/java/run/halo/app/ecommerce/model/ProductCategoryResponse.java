/*
 * A product category; children is filled only in tree listings.
 */
package run.halo.app.ecommerce.model;

import java.time.Instant;
import java.util.List;

import lombok.Data;

@Data
public class ProductCategoryResponse {

    private Long id;

    private String name;

    private String slug;

    private String image;

    private String description;

    private Long parentId;

    private Integer sortOrder;

    private Instant createdAt;

    private Instant updatedAt;

    private List<ProductCategoryResponse> children;
}
