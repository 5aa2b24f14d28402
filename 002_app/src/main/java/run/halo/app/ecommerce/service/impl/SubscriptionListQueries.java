/*
 * Lists and counts subscriptions with hand-written SQL for filters that cross into customer and
 * plan tables. Paging happens in two steps: one query selects the ordered id page under the shared
 * WHERE clause while another counts matches, and both run together through zip. The matching
 * entities are then loaded by id and put back into the id order. Filter builds the condition text
 * and its named parameters together, and every statement gets the same parameters bound. The stats
 * query reuses Filter without the customer and status conditions and counts each status in one
 * pass.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.model.SubscriptionStatsResponse;

/**
 * Database-backed list and stats queries for subscriptions.
 */
@Component
class SubscriptionListQueries {

    /**
     * Provides the raw DatabaseClient for id and count SQL and the criteria select that loads
     * entities by id.
     */
    private final R2dbcEntityTemplate entityTemplate;

    SubscriptionListQueries(R2dbcEntityTemplate entityTemplate) {
        this.entityTemplate = entityTemplate;
    }

    /**
     * Every argument is optional; with all of them null the WHERE clause is 1 = 1 and all
     * subscriptions are paged.
     */
    Mono<Page<Subscription>> page(@Nullable Long customerId, @Nullable Long productId,
        Subscription.@Nullable Status status, @Nullable String keyword, Pageable pageable) {
        var filter = Filter.of(customerId, productId, status, keyword);
        var where = filter.whereClause();
        var client = entityTemplate.getDatabaseClient();

        // Only ids are paged in SQL; for example, page index 2 of size 20 binds LIMIT 20 OFFSET
        // 40.
        var ids = bind(
            client.sql("SELECT s.id FROM subscriptions s WHERE " + where
                + orderBy(pageable.getSort()) + " LIMIT :limit OFFSET :offset"),
            filter.parameters())
            .bind("limit", pageable.getPageSize())
            .bind("offset", pageable.getOffset())
            .map((row, __) -> row.get("id", Long.class))
            .all()
            .collectList();

        // The count uses the same WHERE clause and parameters but no ordering or limit; an empty
        // result is treated as 0.
        var total = bind(
            client.sql("SELECT COUNT(*) AS total FROM subscriptions s WHERE " + where),
            filter.parameters())
            .map((row, __) -> row.get("total") instanceof Number number
                ? number.longValue() : 0L)
            .one()
            .defaultIfEmpty(0L);

        return Mono.zip(ids, total)
            .flatMap(tuple -> fetchPage(tuple.getT1(), pageable, tuple.getT2()));
    }

    Mono<SubscriptionStatsResponse> stats(@Nullable Long productId,
        @Nullable String keyword) {
        var filter = Filter.of(null, productId, null, keyword);
        // Status names are fixed literals; each CASE counts one status, while total counts every
        // row matching the filter.
        var sql = "SELECT COUNT(*) AS total,"
            + " COUNT(CASE WHEN s.status = 'TRIALING' THEN 1 END) AS trialing_count,"
            + " COUNT(CASE WHEN s.status = 'ACTIVE' THEN 1 END) AS active_count,"
            + " COUNT(CASE WHEN s.status = 'PAST_DUE' THEN 1 END) AS past_due_count,"
            + " COUNT(CASE WHEN s.status = 'CANCELLED' THEN 1 END) AS cancelled_count,"
            + " COUNT(CASE WHEN s.status = 'EXPIRED' THEN 1 END) AS expired_count"
            + " FROM subscriptions s WHERE " + filter.whereClause();
        return bind(entityTemplate.getDatabaseClient().sql(sql), filter.parameters())
            .map((row, __) -> SubscriptionStatsResponse.builder()
                .total(longValue(row.get("total")))
                .trialing(longValue(row.get("trialing_count")))
                .active(longValue(row.get("active_count")))
                .pastDue(longValue(row.get("past_due_count")))
                .cancelled(longValue(row.get("cancelled_count")))
                .expired(longValue(row.get("expired_count")))
                .build())
            .one();
    }

    private Mono<Page<Subscription>> fetchPage(List<Long> ids, Pageable pageable, long total) {
        // An empty id page returns an empty page that still carries the real total, with no second
        // query.
        if (ids.isEmpty()) {
            return Mono.just(new PageImpl<>(List.of(), pageable, total));
        }
        return entityTemplate
            .select(Query.query(Criteria.where("id").in(ids)), Subscription.class)
            .collectList()
            .map(found -> {
                // The IN query returns rows in no set order, so they are keyed by id and
                // re-emitted in the SQL id order; ids whose row is gone by the second query are
                // dropped.
                var byId = found.stream()
                    .collect(Collectors.toMap(Subscription::getId, Function.identity()));
                List<Subscription> ordered = ids.stream()
                    .map(byId::get)
                    .filter(Objects::nonNull)
                    .toList();
                return new PageImpl<>(ordered, pageable, total);
            });
    }

    private static DatabaseClient.GenericExecuteSpec bind(
        DatabaseClient.GenericExecuteSpec spec, Map<String, Object> parameters) {
        // Each bind call returns the spec to use next, so the result is carried forward instead of
        // discarding it.
        var current = spec;
        for (var entry : parameters.entrySet()) {
            current = current.bind(entry.getKey(), entry.getValue());
        }
        return current;
    }

    private static long longValue(@Nullable Object value) {
        return value instanceof Number number ? number.longValue() : 0L;
    }

    private static String orderBy(@Nullable Sort sort) {
        var clauses = new ArrayList<String>();
        if (sort != null) {
            for (var order : sort) {
                // Only known properties map to columns, so unknown sort properties are ignored and
                // never reach the SQL text.
                var column = switch (order.getProperty()) {
                    case "id" -> "s.id";
                    case "createdAt" -> "s.created_at";
                    default -> null;
                };
                if (column != null) {
                    clauses.add(column + (order.isAscending() ? " ASC" : " DESC"));
                }
            }
        }
        // With no usable sort order, the newest ids come first.
        if (clauses.isEmpty()) {
            return " ORDER BY s.id DESC";
        }
        // Adds id as a final tiebreaker so equal sort values keep a stable order across
        // LIMIT/OFFSET pages, e.g. createdAt DESC becomes " ORDER BY s.created_at DESC, s.id ASC".
        if (clauses.stream().noneMatch(clause -> clause.startsWith("s.id "))) {
            clauses.add("s.id ASC");
        }
        return " ORDER BY " + String.join(", ", clauses);
    }

    /**
     * Accumulates SQL conditions and their named parameters in step; the LinkedHashMap keeps bind
     * order equal to insertion order.
     */
    private static final class Filter {

        private final List<String> conditions = new ArrayList<>();

        private final Map<String, Object> parameters = new LinkedHashMap<>();

        static Filter of(@Nullable Long customerId, @Nullable Long productId,
            Subscription.@Nullable Status status, @Nullable String keyword) {
            var filter = new Filter();
            if (customerId != null) {
                filter.conditions.add("s.customer_id = :customerId");
                filter.parameters.put("customerId", customerId);
            }
            if (productId != null) {
                filter.conditions.add("s.product_id = :productId");
                filter.parameters.put("productId", productId);
            }
            if (status != null) {
                filter.conditions.add("s.status = :status");
                filter.parameters.put("status", status.name());
            }
            if (StringUtils.hasText(keyword)) {
                filter.addKeyword(keyword.trim());
            }
            return filter;
        }

        private void addKeyword(String keyword) {
            var matches = new ArrayList<String>();
            // COALESCE makes null titles and names compare as empty strings, so rows with nulls
            // stay in the result set rather than being dropped by NULL comparisons.
            matches.add("LOWER(COALESCE(s.title, '')) LIKE :keyword");
            matches.add("EXISTS (SELECT 1 FROM customers c WHERE c.id = s.customer_id AND ("
                + "LOWER(COALESCE(c.first_name, '')) LIKE :keyword"
                + " OR LOWER(COALESCE(c.last_name, '')) LIKE :keyword"
                + " OR LOWER(COALESCE(c.email, '')) LIKE :keyword"
                + " OR LOWER(CONCAT(COALESCE(c.first_name, ''), ' ',"
                + " COALESCE(c.last_name, ''))) LIKE :keyword"
                + "))");
            matches.add("EXISTS (SELECT 1 FROM subscription_plans p WHERE p.id = s.plan_id"
                + " AND LOWER(p.name) LIKE :keyword)");
            // A purely numeric keyword also matches subscription, customer, product or plan ids,
            // e.g. "42" finds subscription 42 as well as titles containing 42.
            var numericKeyword = parseLong(keyword);
            if (numericKeyword != null) {
                matches.add("s.id = :numericKeyword"
                    + " OR s.customer_id = :numericKeyword"
                    + " OR s.product_id = :numericKeyword"
                    + " OR s.plan_id = :numericKeyword");
                parameters.put("numericKeyword", numericKeyword);
            }
            conditions.add("(" + String.join(" OR ", matches) + ")");
            // The parameter is lowercased with the root locale and wrapped in %, matching the
            // LOWER applied to each column for case-insensitive substring search.
            parameters.put("keyword", "%" + keyword.toLowerCase(Locale.ROOT) + "%");
        }

        private static @Nullable Long parseLong(String value) {
            // Non-digit text skips parsing; an all-digit value too large for long throws, and then
            // returns null so only the text matches apply.
            if (!value.chars().allMatch(Character::isDigit)) {
                return null;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                return null;
            }
        }

        String whereClause() {
            // "1 = 1" keeps the SQL valid after the unconditional "WHERE " when no filter is set.
            return conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
        }

        Map<String, Object> parameters() {
            return parameters;
        }
    }
}
