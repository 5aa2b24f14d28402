/*
 * Converts between spec-definition request payloads and `Product.SpecDefinition` entities. `to`
 * validates each payload before building its entity: the values must be unique and any default
 * must match one of them. `from` maps entities back field by field with no checks. Both methods
 * return null for a null list and otherwise return the list produced by `Stream.toList`.
 */
package run.halo.app.ecommerce.model;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;
import org.springframework.util.StringUtils;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.exception.BadRequestException;

/**
 * Payload DTO for Specification Definition.
 */
public record SpecDefinitionPayload(String id, String name, boolean usedForSku,
                                    @Nullable String defaultValue,
                                    List<Product.SpecDefinitionValue> values) {

    public static List<Product.SpecDefinition> to(List<SpecDefinitionPayload> payloads) {
        if (payloads == null) {
            return null;
        }
        return payloads.stream()
            .map(payload -> {
                // Duplicates are checked first, so a list with both repeated values and a bad
                // default fails with the duplicate message.
                requireUniqueValues(payload.name(), payload.values());
                return Product.SpecDefinition.builder()
                    .id(payload.id())
                    .name(payload.name())
                    .usedForSku(payload.usedForSku())
                    .defaultValue(resolveDefaultValue(
                        payload.name(), payload.defaultValue(), payload.values()
                    ))
                    .values(payload.values())
                    .build();
            })
            .toList();
    }

    /**
     * A null or blank default yields null without error. Otherwise the stored value is returned,
     * not the input: default " Red " against values ["Red "] returns "Red ".
     */
    public static String resolveDefaultValue(String name,
                                             @Nullable String defaultValue,
                                             List<Product.SpecDefinitionValue> values) {
        if (!StringUtils.hasText(defaultValue)) {
            return null;
        }
        var trimmed = defaultValue.trim();
        if (values != null) {
            var matched = values.stream()
                .filter(Objects::nonNull)
                .map(Product.SpecDefinitionValue::getValue)
                .filter(Objects::nonNull)
                .filter(value -> trimmed.equals(value.trim()))
                .findFirst();
            if (matched.isPresent()) {
                return matched.get();
            }
        }
        // This is also reached when `values` is null and a non-blank default was given.
        throw new BadRequestException(
            "Default value in attribute " + name + " must be one of its values"
        );
    }

    /**
     * Values are compared after trimming and case-sensitively, so "Red" and " Red" clash but "red"
     * does not. Null entries and null values are skipped.
     */
    public static void requireUniqueValues(String name, List<Product.SpecDefinitionValue> values) {
        if (values == null) {
            return;
        }
        var seen = new HashSet<String>();
        for (var value : values) {
            if (value == null || value.getValue() == null) {
                continue;
            }
            if (!seen.add(value.getValue().trim())) {
                throw new BadRequestException("Duplicate values in attribute " + name);
            }
        }
    }

    public static List<SpecDefinitionPayload> from(List<Product.SpecDefinition> definitions) {
        if (definitions == null) {
            return null;
        }
        return definitions.stream()
            .map(def -> new SpecDefinitionPayload(
                def.getId(),
                def.getName(),
                def.isUsedForSku(),
                def.getDefaultValue(),
                def.getValues()
            ))
            .toList();
    }
}
