/*
 * Holds the optional filters an admin order search accepts, and documents them as query parameters
 * for a functional route. The record has one component per filter, and `buildParameters` declares
 * a matching query parameter for each one. Both are written out by hand, so adding, renaming or
 * removing a filter means editing the record, its `@Schema` text and the parameter chain together.
 * Every filter is optional. A caller sets only the filters it needs and leaves the rest null.
 * Collection filters are lists of enum constants, and the time filters are `Instant` values
 * written in ISO-8601 form.
 */
package run.halo.app.ecommerce.model;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;
import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.entity.Product;

/**
 * Lombok's builder lets callers build a query from a few filters without passing all twelve
 * components in order. Any component not set stays null, and an unset list is null rather than
 * empty.
 */
@lombok.Builder
public record AdminOrderQuery(
    String keyword,
    Long customerId,
    @Schema(description = "Username. Resolved to customerId internally.") String username,
    @Schema(description = "Order code") String orderCode,
    @Schema(description = "Order statuses") List<Order.OrderStatus> statuses,
    @Schema(description = "Payment statuses") List<Order.OrderPaymentStatus> paymentStatuses,
    @Schema(description = "Fulfillment statuses") List<Order.OrderFulfillmentStatus> fulfillmentStatuses,
    @Schema(description = "Refund statuses") List<Order.RefundStatus> refundStatuses,
    @Schema(description = "Creation time lower bound (inclusive) as an ISO-8601 instant")
    Instant startDate,
    @Schema(description = "Creation time upper bound (exclusive) as an ISO-8601 instant")
    Instant endDate,
    @Schema(description = "Product ID") Long productId,
    @Schema(description = "Product types") List<Product.ProductType> productTypes
) {

    /**
     * Adds twelve optional query parameters to the given springdoc operation builder, in the same
     * order as the record components. It returns nothing and changes only the builder it is given.
     * List components use `implementationArray`, so the generated spec shows them as arrays of the
     * enum. The time bounds are typed as `Instant`, and the scalar filters as `String` or `Long`.
     */
    public static void buildParameters(Builder builder) {
        // The parameter names are plain strings that the compiler does not check against the
        // component names. A renamed component must be renamed here as well, or the documented
        // parameter will no longer match it.
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("keyword")
                .description("Keyword for searching orders. Only support order code currently.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("customerId")
                .description("Customer ID")
                .required(false)
                .implementation(Long.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("username")
                .description("Filter orders by username. Resolved to customerId internally.")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("orderCode")
                .description("Order Code")
                .required(false)
                .implementation(String.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("statuses")
                .description("Order statuses")
                .required(false)
                .implementationArray(Order.OrderStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("paymentStatuses")
                .description("Payment Status")
                .required(false)
                .implementationArray(Order.OrderPaymentStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("fulfillmentStatuses")
                .description("Fulfillment Status")
                .required(false)
                .implementationArray(Order.OrderFulfillmentStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("refundStatuses")
                .description("Refund Status")
                .required(false)
                .implementationArray(Order.RefundStatus.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("startDate")
                .description("Creation time lower bound (inclusive) as an ISO-8601 instant, e.g. 2026-09-23T16:00:00Z")
                .required(false)
                .implementation(Instant.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("endDate")
                .description("Creation time upper bound (exclusive) as an ISO-8601 instant, e.g. 2026-09-24T16:00:00Z")
                .required(false)
                .implementation(Instant.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("productId")
                .description("Product ID")
                .required(false)
                .implementation(Long.class)
            )
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("productTypes")
                .description("Product types")
                .required(false)
                .implementationArray(Product.ProductType.class)
            );
    }
}
