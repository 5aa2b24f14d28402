/*
 * Carries one order export request: which orders to include, which columns to write, an optional
 * sort, and the time zone used to format dates. Only `scope`, `fields` and `timeZone` are marked
 * required.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

public record OrderExportRequest(
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    Scope scope,
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED
    )
    List<OrderExportField> fields,
    AdminOrderQuery query,
    @Schema(
        description = "IDs displayed on the current page. Required only for CURRENT_PAGE."
    )
    List<Long> orderIds,
    @Schema(
        description = "id,desc (default), createdAt,asc or createdAt,desc"
    )
    String sort,
    @Schema(
        requiredMode = Schema.RequiredMode.REQUIRED,
        description = "IANA time zone used to display dates"
    )
    String timeZone
) {

    /**
     * Chooses where the orders come from. FILTERED uses `query`, and CURRENT_PAGE uses the
     * `orderIds` the caller supplies.
     */
    public enum Scope {
        FILTERED,
        CURRENT_PAGE
    }
}
