/*
 * Finds the ids of orders that match an admin order query, and counts them, by building native SQL
 * run through DatabaseClient. Callers first pass the query through resolve, which checks the date
 * range and, when a username is given, swaps it for that customer's id. selectIds and count then
 * rely on SqlFilter to turn every set field into an AND-joined condition with named parameters,
 * and bind attaches those parameters to the statement. Sort properties pass through a fixed table
 * of columns in orderBy, so a property missing from that table is rejected instead of reaching the
 * SQL text.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Sort;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.repository.CustomerRepository;

@Component
@RequiredArgsConstructor
final class AdminOrderQueries {

    /**
     * Maps API sort property names to orders table column names; orderBy rejects any property
     * without an entry here, so a new sortable field needs one added.
     */
    private static final Map<String, String> SORTABLE_COLUMNS = Map.ofEntries(
        Map.entry("id", "id"),
        Map.entry("orderCode", "order_code"),
        Map.entry("customerId", "customer_id"),
        Map.entry("salesChannelId", "sales_channel_id"),
        Map.entry("totalAmount", "total_amount"),
        Map.entry("subtotalAmount", "subtotal_amount"),
        Map.entry("discountAmount", "discount_amount"),
        Map.entry("shippingAmount", "shipping_amount"),
        Map.entry("payableAmount", "payable_amount"),
        Map.entry("paidAmount", "paid_amount"),
        Map.entry("status", "status"),
        Map.entry("paymentStatus", "payment_status"),
        Map.entry("fulfillmentStatus", "fulfillment_status"),
        Map.entry("refundStatus", "refund_status"),
        Map.entry("paidAt", "paid_at"),
        Map.entry("fulfilledAt", "fulfilled_at"),
        Map.entry("confirmAt", "confirm_at"),
        Map.entry("expireAt", "expire_at"),
        Map.entry("deletedAt", "deleted_at"),
        Map.entry("createdAt", "created_at"),
        Map.entry("updatedAt", "updated_at")
    );

    private final DatabaseClient databaseClient;

    private final CustomerRepository customerRepository;

    /**
     * Deferred so that an invalid date range is emitted as an error signal at subscription, not
     * thrown while the pipeline is assembled. If the username is blank the query is returned
     * unchanged. If no customer has that user id, the result completes empty, and the caller has
     * to deal with that case.
     */
    Mono<AdminOrderQuery> resolve(AdminOrderQuery query) {
        return Mono.defer(() -> {
            validateDateRange(query);
            if (!StringUtils.hasText(query.username())) {
                return Mono.just(query);
            }
            // The rebuilt query takes the found customer's id, replacing any customerId the caller
            // gave.
            return customerRepository.findByUserId(query.username())
                .map(customer -> AdminOrderQuery.builder()
                    .keyword(query.keyword())
                    .customerId(customer.getId())
                    .orderCode(query.orderCode())
                    .statuses(query.statuses())
                    .paymentStatuses(query.paymentStatuses())
                    .fulfillmentStatuses(query.fulfillmentStatuses())
                    .refundStatuses(query.refundStatuses())
                    .startDate(query.startDate())
                    .endDate(query.endDate())
                    .productId(query.productId())
                    .productTypes(query.productTypes())
                    .username(query.username())
                    .build());
        });
    }

    /**
     * Returns only order ids, filtered, sorted and paged; a non-empty orderIds also limits the
     * result to those ids, while null or empty adds no limit. orderBy runs before any
     * subscription, so an unsupported sort throws straight to the caller. The export asks for
     * limit 10001 at offset 0.
     */
    Mono<List<Long>> selectIds(AdminOrderQuery query, @Nullable Collection<Long> orderIds,
        Sort sort, int limit, long offset) {
        var filter = SqlFilter.of(query, orderIds);
        // The WHERE clause always has at least the deleted_at condition, so the keyword is never
        // left dangling.
        var sql = "SELECT o.id FROM orders o WHERE " + filter.whereClause()
            + orderBy(sort) + " LIMIT :limit OFFSET :offset";
        return bind(databaseClient.sql(sql), filter.parameters()).bind("limit", limit)
            .bind("offset", offset)
            .map((row, metadata) -> row.get("id", Long.class)).all().collectList();
    }

    /**
     * Counts every non-deleted order that matches the query, with no id limit and no paging.
     */
    Mono<Long> count(AdminOrderQuery query) {
        var filter = SqlFilter.of(query, null);
        return bind(databaseClient.sql("SELECT COUNT(*) AS total FROM orders o WHERE "
            + filter.whereClause()), filter.parameters())
            .map((row, metadata) -> {
                // The COUNT column is read untyped and converted through Number, so any numeric
                // type the driver returns works; any other value, or no row at all, counts as 0.
                var total = row.get("total");
                return total instanceof Number number ? number.longValue() : 0L;
            })
            .one()
            .defaultIfEmpty(0L);
    }

    /**
     * Each bind returns a new spec, so the result is reassigned at every step; keys must match the
     * :name placeholders in the SQL.
     */
    private static DatabaseClient.GenericExecuteSpec bind(DatabaseClient.GenericExecuteSpec spec,
        Map<String, Object> parameters) {
        var result = spec;
        for (var parameter : parameters.entrySet()) {
            result = result.bind(parameter.getKey(), parameter.getValue());
        }
        return result;
    }

    /**
     * For example, Sort.by("createdAt", "id").descending() gives " ORDER BY created_at DESC, id
     * DESC". Null or unsorted gives an empty string, which leaves the order to the database. An
     * unknown property throws BadRequestException with that property as the message argument.
     */
    private static String orderBy(Sort sort) {
        if (sort == null || sort.isUnsorted()) {
            return "";
        }
        var clauses = sort.stream().map(order -> {
            var column = SORTABLE_COLUMNS.get(order.getProperty());
            if (column == null) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.order.invalidSort",
                    new Object[] { order.getProperty() },
                    "Unsupported order sort: " + order.getProperty());
            }
            return column + (order.isAscending() ? " ASC" : " DESC");
        }).toList();
        return " ORDER BY " + String.join(", ", clauses);
    }

    private static void validateDateRange(AdminOrderQuery query) {
        var startDate = query.startDate();
        var endDate = query.endDate();
        // Fails only when both bounds are set; equal instants pass here, but because endDate is
        // exclusive in SqlFilter, equal bounds then match no order.
        if (startDate != null && endDate != null && startDate.isAfter(endDate)) {
            throw new BadRequestException(
                "problemDetail.ecommerce.order.invalidDateRange", null, "startDate and endDate must be ISO-8601 instants, and startDate must not be after endDate");
        }
    }

    /**
     * Collects conditions and their parameters for one statement; parameter names must be unique,
     * because a repeated put into the map would replace an earlier value, and inExpression numbers
     * its names for that reason.
     */
    private static final class SqlFilter {
        private final List<String> conditions = new ArrayList<>();
        private final Map<String, Object> parameters = new LinkedHashMap<>();

        static SqlFilter of(AdminOrderQuery query, @Nullable Collection<Long> orderIds) {
            var filter = new SqlFilter();
            // Soft-deleted orders are always excluded, and this first condition also keeps the
            // WHERE clause from ever being empty.
            filter.conditions.add("o.deleted_at IS NULL");
            if (StringUtils.hasText(query.keyword())) {
                filter.conditions.add("o.order_code LIKE :keyword");
                // Prefix match on the order code: keyword "A12" binds "A12%".
                filter.parameters.put("keyword", query.keyword() + "%");
            }
            if (StringUtils.hasText(query.orderCode())) {
                filter.conditions.add("o.order_code = :orderCode");
                filter.parameters.put("orderCode", query.orderCode());
            }
            // Set either by the caller directly or by resolve from a username.
            if (query.customerId() != null) {
                filter.conditions.add("o.customer_id = :customerId");
                filter.parameters.put("customerId", query.customerId());
            }
            // Status enums are compared by name(), so the columns are matched against the constant
            // names.
            if (!CollectionUtils.isEmpty(query.statuses())) {
                filter.addIn("o.status", "status", names(query.statuses()));
            }
            if (!CollectionUtils.isEmpty(query.paymentStatuses())) {
                filter.addIn("o.payment_status", "paymentStatus", names(query.paymentStatuses()));
            }
            if (!CollectionUtils.isEmpty(query.fulfillmentStatuses())) {
                filter.addIn("o.fulfillment_status", "fulfillmentStatus",
                    names(query.fulfillmentStatuses()));
            }
            if (!CollectionUtils.isEmpty(query.refundStatuses())) {
                filter.addIn("o.refund_status", "refundStatus", names(query.refundStatuses()));
            }
            if (query.startDate() != null) {
                // Start is inclusive and end is exclusive, a half-open range on created_at.
                filter.conditions.add("o.created_at >= :startDate");
                filter.parameters.put("startDate", query.startDate());
            }
            if (query.endDate() != null) {
                filter.conditions.add("o.created_at < :endDate");
                filter.parameters.put("endDate", query.endDate());
            }
            if (query.productId() != null) {
                // Matches an order if any of its items is the given product.
                filter.conditions.add("EXISTS (SELECT 1 FROM order_items oi WHERE oi.order_id = o.id AND oi.product_id = :productId)");
                filter.parameters.put("productId", query.productId());
            }
            if (!CollectionUtils.isEmpty(query.productTypes())) {
                // Builds the IN expression without adding it as a top-level condition, because it
                // has to sit inside the EXISTS subquery, which joins products to read
                // product_type.
                var inExpression = filter.inExpression("p.product_type", "productType",
                    query.productTypes().stream().map(Enum::name).toList());
                filter.conditions.add(
                    "EXISTS (SELECT 1 FROM order_items oi INNER JOIN products p ON p.id = oi.product_id WHERE oi.order_id = o.id AND "
                        + inExpression + ")");
            }
            // An empty collection adds no limit, the same as null.
            if (!CollectionUtils.isEmpty(orderIds)) {
                filter.addIn("o.id", "orderId", orderIds);
            }
            return filter;
        }

        void addIn(String column, String parameterPrefix, Collection<?> values) {
            conditions.add(inExpression(column, parameterPrefix, values));
        }

        /**
         * Builds an IN expression with one numbered named parameter per value.
         */
        String inExpression(String column, String parameterPrefix, Collection<?> values) {
            var placeholders = new ArrayList<String>();
            var index = 0;
            for (var value : values) {
                // For example, prefix "status" with two values binds status0 and status1 and
                // returns "o.status IN (:status0, :status1)". Every caller checks that the
                // collection is non-empty first.
                var name = parameterPrefix + index++;
                placeholders.add(":" + name);
                parameters.put(name, value);
            }
            return column + " IN (" + String.join(", ", placeholders) + ")";
        }

        String whereClause() {
            return String.join(" AND ", conditions);
        }

        Map<String, Object> parameters() {
            // Returns the live map rather than a copy; bind only reads it.
            return parameters;
        }

        private static List<String> names(Collection<? extends Enum<?>> values) {
            return values.stream().map(Enum::name).collect(Collectors.toList());
        }
    }
}
