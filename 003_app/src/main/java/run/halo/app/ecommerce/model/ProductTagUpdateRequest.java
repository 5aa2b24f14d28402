/*
 * Validates a tag rename: only the name is accepted, non-blank and at most 50 characters, so the
 * slug cannot change here.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record ProductTagUpdateRequest(
    @NotBlank(message = "{validation.ecommerce.tag.name.notBlank}")
    @Size(max = 50, message = "{validation.ecommerce.tag.name.size}")
    String name
) {
}
