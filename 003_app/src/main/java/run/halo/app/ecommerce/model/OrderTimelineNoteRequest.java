/*
 * A note an admin adds to an order's timeline; required, at most 2048 characters.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Size;

public record OrderTimelineNoteRequest(
    @NotBlank(message = "{validation.ecommerce.order.note.notBlank}")
    @Size(max = 2048, message = "{validation.ecommerce.order.note.size}")
    String content
) {
}
