/*
 * Creates or replaces a product category. Name and slug are required; the slug is unique.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

import lombok.Data;

@Data
public class ProductCategoryRequest {

    @NotBlank
    @Size(max = 255)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String name;

    @NotBlank
    @Size(max = 255)
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String slug;

    private String image;

    private String description;

    /**
     * Null puts the category at the root.
     */
    private Long parentId;
}
