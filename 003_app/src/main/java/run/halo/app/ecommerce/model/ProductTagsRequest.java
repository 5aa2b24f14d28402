/*
 * Carries a required list of tag ids, at most 50 entries, each positive; duplicate ids are not
 * rejected by these constraints.
 */
package run.halo.app.ecommerce.model;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.Size;

import java.util.List;

public record ProductTagsRequest(
    @NotNull
    @Size(max = 50)
    List<@Positive Long> tagIds
) {
}
