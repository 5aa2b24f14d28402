/*
 * Validates input for creating a tag: name and slug must both be non-blank and at most 50
 * characters.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

/**
 * The slug pattern allows lowercase letters and digits in hyphen-separated groups, so
 * "winter-sale" passes while "Sale", "-x" or "a--b" fail.
 */
public record ProductTagRequest(
    @NotBlank(message = "{validation.ecommerce.tag.name.notBlank}")
    @Size(max = 50, message = "{validation.ecommerce.tag.name.size}")
    String name,
    @NotBlank(message = "{validation.ecommerce.tag.slug.notBlank}")
    @Size(max = 50, message = "{validation.ecommerce.tag.slug.size}")
    @Pattern(regexp = "^[a-z0-9]+(?:-[a-z0-9]+)*$",
        message = "{validation.ecommerce.tag.slug.pattern}")
    String slug
) {
}
