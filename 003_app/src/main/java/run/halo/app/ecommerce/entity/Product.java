/*
 * A product of the shop catalogue; its variants, images, description and tags live in their own
 * tables. The price range columns are kept in step with the variants by
 * ProductPriceRangeService.
 */
package run.halo.app.ecommerce.entity;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

import run.halo.app.ecommerce.model.SpecDefinitions;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("products")
public class Product {

    @Id
    private Long id;

    private String title;

    /**
     * Unique storefront handle, used in the permalink; null when the product has none.
     */
    private String handle;

    /**
     * Short description; the long content is a ProductDescription row.
     */
    private String description;

    private String coverImageUrl;

    private ProductType productType;

    /**
     * JSON column with the product's specification attributes.
     */
    private SpecDefinitions specDefinition;

    private Long categoryId;

    private ProductStatus status;

    private String externalLinkUrl;

    private String externalLinkButtonText;

    private List<Long> relatedProductIds;

    private BigDecimal minPrice;

    private BigDecimal maxPrice;

    private BigDecimal minOriginalPrice;

    private BigDecimal maxOriginalPrice;

    private Instant createdAt;

    private Instant updatedAt;

    public enum ProductType {
        PHYSICAL,
        VIRTUAL,
        EXTERNAL,
        SUBSCRIPTION
    }

    public enum ProductStatus {
        DRAFT,
        PUBLISHED
    }

    /**
     * One specification attribute, such as a colour, with its allowed values.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinition {

        private String id;

        private String name;

        private boolean usedForSku;

        private String defaultValue;

        private List<SpecDefinitionValue> values;
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SpecDefinitionValue {

        private String value;
    }
}
