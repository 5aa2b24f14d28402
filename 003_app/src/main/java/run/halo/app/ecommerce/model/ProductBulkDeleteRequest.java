/*
 * Bean Validation requires a non-null list of 1 to 100 ids, each non-null and positive.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

public record ProductBulkDeleteRequest(
    @NotNull
    @Size(min = 1, max = 100)
    List<@NotNull @Positive Long> ids
) {
}
