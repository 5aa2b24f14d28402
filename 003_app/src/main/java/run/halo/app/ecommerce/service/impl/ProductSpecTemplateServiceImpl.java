/*
 * Stores one row per attribute name in product_spec_templates, with the union of the trimmed
 * values seen so far as a JSON array, in first-seen order.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.r2dbc.core.DatabaseClient;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.service.ProductSpecTemplateService;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

@Service
@RequiredArgsConstructor
class ProductSpecTemplateServiceImpl implements ProductSpecTemplateService {

    /**
     * The anonymous subclass keeps the generic List<String> type, so Jackson reads the stored JSON
     * array into strings.
     */
    private static final TypeReference<List<String>> STRING_LIST = new TypeReference<>() {
    };

    private final DatabaseClient databaseClient;

    @Override
    public Mono<Void> upsertFromProductSpec(List<Product.SpecDefinition> specs) {
        // A null list is treated as empty, and entries that are null or have a blank name are
        // skipped. concatMap runs the upserts one after another, so each spec's read starts only
        // after the previous spec's write has finished.
        return Flux.defer(() -> Flux.fromIterable(specs == null ? List.of() : specs))
            .filter(spec -> spec != null && StringUtils.hasText(spec.getName()))
            .concatMap(this::upsert)
            .then();
    }

    private Mono<Long> upsert(Product.SpecDefinition spec) {
        // Trimming makes names that differ only in surrounding spaces share one row.
        String name = spec.getName().trim();
        // Null entries and blank values are dropped and the rest are trimmed. Duplicates remain
        // here and collapse in the set below.
        List<String> values = spec.getValues() == null ? List.of() : spec.getValues().stream()
            .filter(Objects::nonNull)
            .map(Product.SpecDefinitionValue::getValue)
            .filter(StringUtils::hasText)
            .map(String::trim)
            .toList();
        return databaseClient.sql("SELECT spec_values FROM product_spec_templates WHERE name = :name")
            .bind("name", name)
            .map((row, metadata) -> row.get("spec_values", String.class))
            .one()
            .flatMap(stored -> {
                // The set keeps the stored order and appends only unseen values. For example,
                // stored ["S","M"] plus ["M","L"] gives ["S","M","L"].
                var merged = new LinkedHashSet<>(JsonMapper.shared().readValue(stored, STRING_LIST));
                merged.addAll(values);
                // rowsUpdated always emits a count, so after an update the switchIfEmpty insert
                // below does not run. The insert runs only when the select found no row.
                return databaseClient.sql(
                        "UPDATE product_spec_templates SET spec_values = :values WHERE name = :name")
                    .bind("values", JsonMapper.shared().writeValueAsString(merged))
                    .bind("name", name)
                    .fetch()
                    .rowsUpdated();
            })
            .switchIfEmpty(Mono.defer(() -> databaseClient.sql(
                    "INSERT INTO product_spec_templates (name, spec_values) VALUES (:name, :values)")
                .bind("name", name)
                .bind("values", JsonMapper.shared().writeValueAsString(
                    new LinkedHashSet<>(values)))
                .fetch()
                .rowsUpdated()));
    }
}
