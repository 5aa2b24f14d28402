/*
 * Builds the tag count queries with DatabaseClient from shared SQL fragments. COUNTS_SELECT plus
 * COUNTS_GROUP_BY yields per-tag totals, with any WHERE filter spliced between the two.
 * PUBLISHED_OPTIONS_SELECT serves the public filters. Each row is mapped in the query's map step
 * to a ProductTagWithCounts or a ProductTagOptionResponse.
 */
package run.halo.app.ecommerce.repository;

import io.r2dbc.spi.Row;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.jspecify.annotations.Nullable;
import org.springframework.r2dbc.core.DatabaseClient;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagOptionResponse;

class ProductTagRepositoryImpl implements ProductTagRepositoryCustom {

    /**
     * Inner joins drop tags that have no published product. COUNT(DISTINCT) counts each product
     * once per tag.
     */
    private static final String PUBLISHED_OPTIONS_SELECT = """
        SELECT t.slug, t.name, COUNT(DISTINCT r.product_id) AS product_count
        FROM product_tags t
        JOIN product_tag_relations r ON r.tag_id = t.id
        JOIN products p ON p.id = r.product_id
        WHERE p.status = 'PUBLISHED'
        GROUP BY t.slug, t.name
        """;

    /**
     * LEFT JOINs keep tags that have no products, so both counts are 0. The CASE yields NULL for
     * unpublished products, and COUNT skips NULL. A tag on one published and one unpublished
     * product gives product_count 2 and published_product_count 1.
     */
    private static final String COUNTS_SELECT = """
        SELECT t.id, t.name, t.slug, t.created_at, t.updated_at,
               COUNT(DISTINCT r.product_id) AS product_count,
               COUNT(DISTINCT CASE WHEN p.status = 'PUBLISHED' THEN r.product_id END) AS published_product_count
        FROM product_tags t
        LEFT JOIN product_tag_relations r ON r.tag_id = t.id
        LEFT JOIN products p ON p.id = r.product_id
        """;

    /**
     * This must come after any WHERE clause, and it fixes the name order for both count queries.
     */
    private static final String COUNTS_GROUP_BY = " GROUP BY t.id, t.name, t.slug, t.created_at, t.updated_at ORDER BY t.name ASC";

    private final DatabaseClient databaseClient;

    ProductTagRepositoryImpl(DatabaseClient databaseClient) {
        this.databaseClient = databaseClient;
    }

    @Override
    public Flux<ProductTagWithCounts> findAllWithCounts(@Nullable String keyword) {
        if (keyword == null || keyword.isBlank()) {
            return databaseClient.sql(COUNTS_SELECT + COUNTS_GROUP_BY)
                .map((row, metadata) -> mapRow(row))
                .all();
        }

        // The keyword is trimmed, lower-cased and wrapped in %, so " Sale " matches any name or
        // slug containing "sale".
        return databaseClient.sql(
                COUNTS_SELECT + " WHERE LOWER(t.name) LIKE :keyword OR LOWER(t.slug) LIKE :keyword " + COUNTS_GROUP_BY)
            .bind("keyword", "%" + keyword.trim().toLowerCase() + "%")
            .map((row, metadata) -> mapRow(row))
            .all();
    }

    @Override
    public Mono<ProductTagWithCounts> findWithCountsById(Long id) {
        // Grouping by t.id gives at most one row, which .one() needs. An unknown id yields an
        // empty Mono.
        return databaseClient.sql(COUNTS_SELECT + " WHERE t.id = :id" + COUNTS_GROUP_BY)
            .bind("id", id)
            .map((row, metadata) -> mapRow(row))
            .one();
    }

    @Override
    public Flux<ProductTagOptionResponse> listPublishedOptions(int limit) {
        return listPublishedOptions(limit, 0L);
    }

    @Override
    public Flux<ProductTagOptionResponse> listPublishedOptions(int limit, long offset) {
        // Ties on count fall back to name and then slug, so the order is total and OFFSET pages
        // neither overlap nor skip rows.
        return databaseClient.sql(PUBLISHED_OPTIONS_SELECT
                + " ORDER BY product_count DESC, t.name ASC, t.slug ASC LIMIT :limit OFFSET :offset")
            .bind("limit", limit)
            .bind("offset", offset)
            .map((row, metadata) -> new ProductTagOptionResponse(
                row.get("slug", String.class),
                row.get("name", String.class),
                row.get("product_count", Long.class)))
            .all();
    }

    @Override
    public Mono<Long> countPublishedOptions() {
        // Counts distinct tag IDs under the same joins and status filter as the options query, to
        // give the pagination total.
        return databaseClient.sql("""
                SELECT COUNT(DISTINCT t.id) AS total
                FROM product_tags t
                JOIN product_tag_relations r ON r.tag_id = t.id
                JOIN products p ON p.id = r.product_id
                WHERE p.status = 'PUBLISHED'
                """)
            .map((row, metadata) -> row.get("total", Long.class))
            .one();
    }

    /**
     * Counts are unboxed into the record's long fields. The COUNT aggregates always return a
     * number, so the unboxing never meets null.
     */
    private static ProductTagWithCounts mapRow(Row row) {
        return new ProductTagWithCounts(
            row.get("id", Long.class),
            row.get("name", String.class),
            row.get("slug", String.class),
            toInstant(row, "created_at"),
            toInstant(row, "updated_at"),
            row.get("product_count", Long.class),
            row.get("published_product_count", Long.class));
    }

    /**
     * The stored LocalDateTime is read in the JVM default zone, and a null column stays null.
     */
    private static Instant toInstant(Row row, String column) {
        LocalDateTime value = row.get(column, LocalDateTime.class);
        return value == null ? null : value.atZone(ZoneId.systemDefault()).toInstant();
    }
}
