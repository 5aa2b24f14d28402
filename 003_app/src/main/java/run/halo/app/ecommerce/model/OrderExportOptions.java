/*
 * Describes what an order export supports: a cap on how many orders one export may include, and
 * the fields a user can pick from. Each field option repeats the enum constant's group and default
 * selection, and adds a required flag that the enum itself does not carry.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record OrderExportOptions(
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    int maxOrders,
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    List<Field> fields
) {

    /**
     * The schema is named `OrderExportFieldOption`, so in the generated spec it stays separate
     * from the `OrderExportField` enum that its `id` refers to.
     */
    @Schema(name = "OrderExportFieldOption")
    public record Field(
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        OrderExportField id,
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        String group,
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        boolean defaultSelected,
        @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED
        )
        boolean required
    ) {
    }
}
