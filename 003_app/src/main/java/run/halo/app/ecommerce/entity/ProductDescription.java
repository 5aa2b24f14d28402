/*
 * The long content of a product; at most one row per product.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_descriptions")
public class ProductDescription {

    @Id
    private Long id;

    private Long productId;

    private String content;
}
