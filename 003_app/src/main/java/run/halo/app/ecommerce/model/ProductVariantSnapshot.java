/*
 * The variant of an order line as it was when ordered, stored as one JSON column.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.ecommerce.entity.ProductVariant;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ProductVariantSnapshot {

    private String productTitle;

    private List<ProductVariant.SpecValue> specValues;

    private BigDecimal price;

    private String skuCode;

    private String imageUrl;
}
