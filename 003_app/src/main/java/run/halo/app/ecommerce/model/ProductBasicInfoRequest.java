/*
 * Replaces a product's title, short description and category, and its handle when one is given.
 * The handle follows the same rules as in ProductRequest.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

public record ProductBasicInfoRequest(
    @Pattern(regexp = "^[\\p{L}\\p{N}](?:[\\p{L}\\p{N}_\\-]*[\\p{L}\\p{N}])?$",
        message = "Handle can only contain letters, Unicode characters, numbers, "
            + "underscores, and hyphens, and start and end with letters or numbers.")
    @Size(max = 100)
    String handle,
    @NotBlank
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    String title,
    String description,
    Long categoryId
) {
}
