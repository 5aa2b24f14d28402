/*
 * Pages through subscriptions for an admin list using hand-built SQL against the subscriptions
 * table. Filter turns the optional customer, product, status and keyword inputs into SQL fragments
 * with named parameters, and both the id query and the count query share that WHERE text and
 * binding map. The id query applies sorting and LIMIT/OFFSET. The matching entities are then
 * loaded by id and put back into the order of the id list. orderBy always ends with s.id, so rows
 * with equal sort values keep a stable order from one page to the next.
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

/*
 * Dedicated SQL read path for the subscription admin list.
 * A page of ids is selected first, then the entities are loaded and returned
 * in that order; {@code s.id} is always part of the ordering as a tiebreaker.
 */
@Component
class SubscriptionListQueries {

    private final R2dbcEntityTemplate entityTemplate;

    SubscriptionListQueries(R2dbcEntityTemplate entityTemplate) {
        this.entityTemplate = entityTemplate;
    }

    /**
     * Every argument is optional; with all of them null the WHERE clause is 1 = 1 and all
     * subscriptions are paged.
     */
    Mono<Page<Subscription>> page(
        @Nullable Long customerId,
        @Nullable Long productId,
        Subscription.@Nullable Status status,
        @Nullable String keyword,
        Pageable pageable) {
        Filter filter = Filter.of(customerId, productId, status, keyword);
        String where = filter.whereClause();
        DatabaseClient databaseClient = entityTemplate.getDatabaseClient();

        // Only whitelisted column names and fixed SQL fragments are joined into the statement
        // text; caller-supplied values go in only through named binds.
        Mono<List<Long>> ids = bind(databaseClient.sql(
                "SELECT s.id FROM subscriptions s WHERE " + where
                    + orderBy(pageable.getSort()) + " LIMIT :limit OFFSET :offset"),
            filter.parameters())
            .bind("limit", pageable.getPageSize())
            .bind("offset", pageable.getOffset())
            .map((row, metadata) -> row.get("id", Long.class))
            .all()
            .collectList();

        // The count uses the same WHERE clause and parameters as the id query, but no ordering or
        // paging.
        Mono<Long> total = bind(databaseClient.sql(
                "SELECT COUNT(*) AS total FROM subscriptions s WHERE " + where),
            filter.parameters())
            .map((row, metadata) -> {
                Object value = row.get("total");
                // Any Number type the driver returns is accepted; any other value becomes 0, and a
                // missing row defaults to 0 just below.
                return value instanceof Number number ? number.longValue() : 0L;
            })
            .one()
            .defaultIfEmpty(0L);

        return Mono.zip(ids, total).flatMap(tuple ->
            fetchPage(tuple.getT1(), pageable, tuple.getT2()));
    }

    private Mono<Page<Subscription>> fetchPage(List<Long> ids, Pageable pageable, long total) {
        // An empty id page skips the entity query but still reports the counted total.
        if (ids.isEmpty()) {
            return Mono.just(new PageImpl<>(List.of(), pageable, total));
        }
        // The IN query returns rows in no guaranteed order, so they are reordered to follow the
        // sorted id list, and an id with no loaded row is dropped.
        return entityTemplate.select(
                Query.query(Criteria.where("id").in(ids)),
                Subscription.class)
            .collectList()
            .map(found -> {
                Map<Long, Subscription> byId = found.stream()
                    .collect(Collectors.toMap(Subscription::getId, Function.identity()));
                List<Subscription> ordered = ids.stream()
                    .map(byId::get)
                    .filter(Objects::nonNull)
                    .toList();
                // The cast fixes the generic type of the PageImpl so that map produces a Mono of
                // Page of Subscription.
                return (Page<Subscription>) new PageImpl<>(ordered, pageable, total);
            });
    }

    /**
     * Binds each named parameter in turn; DatabaseClient specs return a new spec from each bind
     * call, so the result has to be carried along the loop.
     */
    private static DatabaseClient.GenericExecuteSpec bind(DatabaseClient.GenericExecuteSpec spec,
        Map<String, Object> parameters) {
        DatabaseClient.GenericExecuteSpec current = spec;
        for (var parameter : parameters.entrySet()) {
            current = current.bind(parameter.getKey(), parameter.getValue());
        }
        return current;
    }

    private static String orderBy(@Nullable Sort sort) {
        List<String> clauses = new ArrayList<>();
        if (sort != null) {
            for (Sort.Order order : sort) {
                // Only id and createdAt map to columns; any other sort property is ignored instead
                // of being placed into the SQL.
                String column = switch (order.getProperty()) {
                    case "id" -> "s.id";
                    case "createdAt" -> "s.created_at";
                    default -> null;
                };
                if (column != null) {
                    clauses.add(column + (order.isAscending() ? " ASC" : " DESC"));
                }
            }
        }
        if (clauses.isEmpty()) {
            // With no usable sort, the newest ids come first.
            return " ORDER BY s.id DESC";
        }
        // Adds s.id as a tiebreaker unless the caller already sorts by it. For example, createdAt
        // descending becomes s.created_at DESC, s.id ASC.
        if (clauses.stream().noneMatch(clause -> clause.startsWith("s.id "))) {
            clauses.add("s.id ASC");
        }
        return " ORDER BY " + String.join(", ", clauses);
    }

    private static final class Filter {
        private final List<String> conditions = new ArrayList<>();
        private final Map<String, Object> parameters = new LinkedHashMap<>();

        static Filter of(@Nullable Long customerId, @Nullable Long productId,
            Subscription.@Nullable Status status, @Nullable String keyword) {
            Filter filter = new Filter();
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
                // The status is bound by its enum name.
                filter.parameters.put("status", status.name());
            }
            if (StringUtils.hasText(keyword)) {
                // The keyword is trimmed before it is matched as text and before it is checked for
                // digits.
                filter.addKeyword(keyword.trim());
            }
            return filter;
        }

        private void addKeyword(String keyword) {
            List<String> matches = new ArrayList<>();
            // The keyword matches the subscription title, the customer's first name, last name,
            // email or full name, or the plan name. Each text is lowercased, and a NULL column
            // counts as an empty string.
            matches.add("LOWER(COALESCE(s.title, '')) LIKE :keyword");
            matches.add("EXISTS (SELECT 1 FROM customers c WHERE c.id = s.customer_id AND "
                + "(LOWER(COALESCE(c.first_name, '')) LIKE :keyword "
                + "OR LOWER(COALESCE(c.last_name, '')) LIKE :keyword "
                + "OR LOWER(COALESCE(c.email, '')) LIKE :keyword "
                + "OR LOWER(CONCAT(COALESCE(c.first_name, ''), ' ', COALESCE(c.last_name, ''))) LIKE :keyword))");
            matches.add("EXISTS (SELECT 1 FROM subscription_plans p WHERE p.id = s.plan_id AND "
                + "LOWER(p.name) LIKE :keyword)");
            Long numericKeyword = parseLong(keyword);
            if (numericKeyword != null) {
                // A digits-only keyword can also match any of the four id columns exactly.
                matches.add("s.id = :numericKeyword OR s.customer_id = :numericKeyword "
                    + "OR s.product_id = :numericKeyword OR s.plan_id = :numericKeyword");
                parameters.put("numericKeyword", numericKeyword);
            }
            conditions.add("(" + String.join(" OR ", matches) + ")");
            // Lowercased with Locale.ROOT so that the result doesn't depend on the server locale,
            // to match the LOWER() calls on the columns.
            parameters.put("keyword", "%" + keyword.toLowerCase(Locale.ROOT) + "%");
        }

        private static @Nullable Long parseLong(String value) {
            // Only plain digits are accepted, so signs, spaces and decimals are never read as ids.
            // A run of digits too large for a long falls to the catch block and returns null.
            if (!value.chars().allMatch(Character::isDigit)) {
                return null;
            }
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException ex) {
                return null;
            }
        }

        String whereClause() {
            // 1 = 1 keeps the fixed WHERE keyword valid when no filter applies.
            return conditions.isEmpty() ? "1 = 1" : String.join(" AND ", conditions);
        }

        Map<String, Object> parameters() {
            return parameters;
        }
    }
}
