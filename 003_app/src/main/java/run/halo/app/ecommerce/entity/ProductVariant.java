/*
 * A purchasable variant (SKU) of a product. Variants are archived, never deleted, when they leave
 * the product's variant list.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecValues;

@Data
@NoArgsConstructor
@Table("product_variants")
public class ProductVariant {

    @Id
    private Long id;

    private Long productId;

    /**
     * JSON column with the chosen value of each specification attribute.
     */
    private SpecValues specValues;

    private BigDecimal price;

    private BigDecimal originalPrice;

    private PricingType pricingType;

    private Boolean trackInventory;

    private Integer stock;

    private Integer maxPerOrder;

    private Integer maxPerUser;

    private String skuCode;

    private String barcode;

    private Boolean isShippingRequired;

    private Integer weightG;

    private Integer lengthMm;

    private Integer widthMm;

    private Integer heightMm;

    private String imageUrl;

    private ProductVariantStatus status;

    public enum PricingType {
        FIXED,
        INQUIRY
    }

    public enum ProductVariantStatus {
        DRAFT,
        PUBLISHED,
        ARCHIVED
    }

    /**
     * The value a variant takes for one specification attribute; specId is the attribute's id.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecValue {

        private String specId;

        private String value;
    }
}
