/*
 * Reports the result of reordering a past order as two lists. One holds the variants added to the
 * cart with their quantities, and the other holds the variants left out, each with a
 * `ReorderSkipReason`.
 */
package run.halo.app.ecommerce.model;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * 再次购买结果。
 *
 * @param added 已加入购物车的订单项
 * @param skipped 未加入购物车的订单项及原因
 */
@Schema(description = "再次购买结果")
public record OrderReorderResponse(
    @Schema(description = "已加入购物车的订单项")
    List<AddedItem> added,
    @Schema(description = "未加入购物车的订单项及原因")
    List<SkippedItem> skipped
) {

    /**
     * The schema names are prefixed with OrderReorder so that these nested records get their own
     * distinct names in the generated spec.
     */
    @Schema(name = "OrderReorderAddedItem", description = "已加入购物车的订单项")
    public record AddedItem(
        @Schema(description = "Product variant ID")
        Long productVariantId,
        @Schema(description = "加入购物车的数量")
        Integer quantity
    ) {
    }

    @Schema(name = "OrderReorderSkippedItem", description = "未加入购物车的订单项")
    public record SkippedItem(
        @Schema(description = "Product variant ID")
        Long productVariantId,
        @Schema(description = "跳过原因")
        ReorderSkipReason reason
    ) {
    }
}
