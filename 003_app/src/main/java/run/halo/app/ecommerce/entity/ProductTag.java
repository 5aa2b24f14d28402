/*
 * A product tag; products link to it through ProductTagRelation.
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
 * Maps to product_tags; Lombok supplies accessors, equals/hashCode, a builder and both
 * constructors.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("product_tags")
public class ProductTag {

    @Id
    private Long id;

    private String name;

    private String slug;

    /**
     * createdAt and updatedAt record when the tag was made and last changed.
     */
    private Instant createdAt;

    private Instant updatedAt;
}
