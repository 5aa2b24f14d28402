/*
 * Manages product tags and their links to products over reactive repositories. Tag writes check
 * name and slug uniqueness and return a fresh view built by getById, which reads a tag together
 * with its product counts. Reads group tag-product relations into per-product summaries or find
 * products by tag ids or slugs. replaceProductTags rewrites one product's links after checking
 * that every requested tag exists. The admin list is paged in memory after the repository filters
 * by keyword.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductTag;
import run.halo.app.ecommerce.entity.ProductTagRelation;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.ecommerce.model.ProductTagRequest;
import run.halo.app.ecommerce.model.ProductTagResponse;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.model.ProductTagUpdateRequest;
import run.halo.app.ecommerce.model.ProductTagUsage;
import run.halo.app.ecommerce.repository.ProductTagRelationRepository;
import run.halo.app.ecommerce.repository.ProductTagRepository;
import run.halo.app.ecommerce.repository.ProductTagWithCounts;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Default implementation of {@link ProductTagService}.
 */
@Service
@RequiredArgsConstructor
class ProductTagServiceImpl implements ProductTagService {
    /**
     * Upper bound on distinct tag ids accepted by replaceProductTags; it is also the argument of
     * the tooMany error.
     */
    static final int MAX_TAGS_PER_PRODUCT = 50;

    private final ProductTagRepository tagRepository;
    private final ProductTagRelationRepository relationRepository;

    @Override
    public Mono<ProductTagResponse> create(ProductTagRequest request) {
        // The name is trimmed before the lookup and the save, so ' Sale ' and 'Sale' count as the
        // same tag.
        final var name = request.name().trim();
        // A case-insensitive name match returns the existing tag instead of failing, so create is
        // idempotent by name. Only when no name matches is the slug checked, and a taken slug
        // fails with slugExists. Mono.defer keeps each fallback lookup from running until the
        // previous one came back empty.
        return tagRepository.findByNameIgnoreCase(name)
            .flatMap(existing -> getById(existing.getId()))
            .switchIfEmpty(Mono.defer(() -> tagRepository.findBySlug(request.slug())
                .flatMap(existing -> Mono.<ProductTagResponse>error(slugExists(request.slug())))
                .switchIfEmpty(Mono.defer(() -> {
                    var now = Instant.now();
                    final var tag = ProductTag.builder()
                        .name(name)
                        .slug(request.slug())
                        .createdAt(now)
                        .updatedAt(now)
                        .build();
                    // The saved entity is reloaded through getById to get its counts for the
                    // response.
                    return tagRepository.save(tag)
                        .flatMap(saved -> getById(saved.getId()));
                }))));
    }

    @Override
    public Mono<ProductTagResponse> update(Long id, ProductTagUpdateRequest request) {
        final var name = request.name().trim();
        // Only the name and updatedAt change; the slug stays as created. Another tag with the same
        // name in any case fails the update, while the tag's own row is excluded by id.
        return tagRepository.findById(id)
            .switchIfEmpty(Mono.error(tagNotFound(id)))
            .flatMap(tag -> tagRepository.findByNameIgnoreCaseAndIdNot(name, id)
                .flatMap(existing -> Mono.<ProductTagResponse>error(nameExists(name)))
                .switchIfEmpty(Mono.defer(() -> {
                    tag.setName(name);
                    tag.setUpdatedAt(Instant.now());
                    return tagRepository.save(tag)
                        .then(getById(id));
                })));
    }

    @Override
    public Mono<List<Long>> delete(Long id) {
        // Product ids that carried the tag are collected before the relations are deleted, so the
        // caller still receives them after the tag is gone. Relations are removed first, then the
        // tag row.
        return tagRepository.findById(id)
            .switchIfEmpty(Mono.error(tagNotFound(id)))
            .flatMap(tag -> relationRepository.findByTagId(id)
                .map(ProductTagRelation::getProductId)
                .distinct()
                .collectList()
                .flatMap(productIds -> relationRepository.deleteByTagId(id)
                    .then(tagRepository.deleteById(id))
                    .thenReturn(productIds)));
    }

    @Override
    public Mono<ProductTagResponse> getById(Long id) {
        // Reads a projection carrying productCount and publishedProductCount, and fails with
        // tagNotFound for an unknown id.
        return tagRepository.findWithCountsById(id)
            .switchIfEmpty(Mono.error(tagNotFound(id)))
            .map(ProductTagServiceImpl::toResponse);
    }

    @Override
    public Mono<Page<ProductTagResponse>> page(@Nullable String keyword,
        @Nullable ProductTagUsage usage,
        Pageable pageable) {
        // Blank or whitespace-only keywords become null, and a null usage means ALL.
        String normalizedKeyword = StringUtils.hasText(keyword)
            ? keyword.trim()
            : null;
        var normalizedUsage = usage == null ? ProductTagUsage.ALL : usage;

        // Every tag matching the keyword is loaded, and the usage filter runs in memory on the
        // counted productCount.
        return tagRepository.findAllWithCounts(normalizedKeyword)
            .filter(tag -> switch (normalizedUsage) {
                case ALL -> true;
                case USED -> tag.productCount() > 0;
                case UNUSED -> tag.productCount() == 0;
            })
            .collectList()
            .map(tags -> {
                // An unpaged request returns all filtered tags as one page.
                if (pageable.isUnpaged()) {
                    return new PageImpl<>(
                        tags.stream().map(ProductTagServiceImpl::toResponse).toList());
                }

                // Paging is done on the loaded list: for page 2 of size 10, the offset of 20 skips
                // 20 tags and keeps the next 10. The total is the full filtered count.
                int offset = (int) pageable.getOffset();
                List<ProductTagResponse> content = tags.stream()
                    .skip(offset)
                    .limit(pageable.getPageSize())
                    .map(ProductTagServiceImpl::toResponse)
                    .toList();
                return new PageImpl<>(content, pageable, tags.size());
            });
    }

    @Override
    public Flux<ProductTagOptionResponse> listPublishedOptions(int limit) {
        return tagRepository.listPublishedOptions(limit);
    }

    @Override
    public Mono<Page<ProductTagOptionResponse>> pagePublishedOptions(Pageable pageable) {
        // Unpaged requests use Integer.MAX_VALUE as the limit to list every published option.
        if (pageable.isUnpaged()) {
            return tagRepository.listPublishedOptions(Integer.MAX_VALUE)
                .collectList()
                .map(PageImpl::new);
        }

        // The total count and the page content are both awaited and combined into one PageImpl.
        return Mono.zip(
            tagRepository.countPublishedOptions(),
            tagRepository.listPublishedOptions(pageable.getPageSize(), pageable.getOffset())
                .collectList()
        ).map(tuple -> new PageImpl<>(
            tuple.getT2(),
            pageable,
            tuple.getT1()
        ));
    }

    @Override
    public Mono<Map<Long, List<ProductTagSummary>>> getTagsByProductIds(Collection<Long> productIds) {
        // Null or empty input returns an empty map without querying.
        if (productIds == null || productIds.isEmpty()) {
            return Mono.just(Map.of());
        }

        return relationRepository.findByProductIdIn(productIds)
            .collectList()
            .flatMap(relations -> {
                // Tag ids are deduplicated so each tag is loaded once even when many products
                // share it.
                List<Long> tagIds = relations.stream()
                    .map(ProductTagRelation::getTagId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();

                if (tagIds.isEmpty()) {
                    return Mono.just(Map.of());
                }

                return tagRepository.findByIdIn(tagIds)
                    .collectMap(ProductTag::getId, Function.identity())
                    .map(tagMap -> {
                        // A LinkedHashMap keeps products in relation order. Products with no
                        // surviving tag get no entry, so callers use getOrDefault.
                        Map<Long, List<ProductTagSummary>> result = new LinkedHashMap<>();
                        for (ProductTagRelation relation : relations) {
                            ProductTag tag = tagMap.get(relation.getTagId());
                            // Relations pointing at a tag that findByIdIn did not return are
                            // skipped.
                            if (tag == null) {
                                continue;
                            }
                            result.computeIfAbsent(relation.getProductId(), key -> new ArrayList<>())
                                .add(ProductTagSummary.from(tag));
                        }
                        // Each product's tags are sorted by name, e.g. [Sale, Gift] becomes [Gift,
                        // Sale], and turned into unmodifiable lists.
                        result.replaceAll((key, value) -> value.stream()
                            .sorted(Comparator.comparing(ProductTagSummary::name))
                            .toList());
                        return result;
                    });
            });
    }

    @Override
    public Mono<List<ProductTagSummary>> getTagsByProductId(Long productId) {
        return getTagsByProductIds(List.of(productId))
            .map(tags -> tags.getOrDefault(productId, List.of()));
    }

    @Override
    public Mono<Void> replaceProductTags(Long productId, List<Long> tagIds) {
        // Nulls are dropped and duplicates removed while keeping first-seen order, e.g. [3, null,
        // 1, 3] becomes [3, 1]. A null list means the product ends up with no tags.
        List<Long> distinctTagIds = tagIds == null
            ? List.of()
            : tagIds.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new))
                .stream()
                .toList();
        // The limit applies after deduplication, so 60 ids with only 50 distinct values pass.
        if (distinctTagIds.size() > MAX_TAGS_PER_PRODUCT) {
            return Mono.error(tooManyTags());
        }

        Mono<List<ProductTag>> getTags = distinctTagIds.isEmpty()
            ? Mono.just(List.of())
            : tagRepository.findByIdIn(distinctTagIds)
                .collectList()
                .flatMap(tags -> {
                    // A size mismatch means some requested tag was not found. The first missing id
                    // in request order is reported, with the first requested id as fallback.
                    if (tags.size() != distinctTagIds.size()) {
                        Set<Long> foundIds = tags.stream()
                            .map(ProductTag::getId)
                            .collect(Collectors.toSet());
                        Long missingId = distinctTagIds.stream()
                            .filter(id -> !foundIds.contains(id))
                            .findFirst()
                            .orElse(distinctTagIds.getFirst());
                        return Mono.error(tagNotFound(missingId));
                    }
                    return Mono.just(tags);
                });

        // Runs only after every tag is found, so a failed lookup leaves the product's links
        // untouched. Existing relations are deleted before the new ones are saved, and an empty
        // list just clears them.
        return getTags.flatMap(tags -> relationRepository.deleteByProductId(productId)
            .thenMany(relationRepository.saveAll(Flux.fromIterable(tags)
                .map(tag -> ProductTagRelation.builder()
                    .productId(productId)
                    .tagId(tag.getId())
                    .build())))
            .then());
    }

    @Override
    public Flux<Long> findProductIdsByTagId(Long tagId) {
        // A product appears once even if it has several relation rows for the tag.
        return relationRepository.findByTagId(tagId)
            .map(ProductTagRelation::getProductId)
            .distinct();
    }

    @Override
    public Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds) {
        // No tag ids means no products, and the repository is not queried.
        if (tagIds == null || tagIds.isEmpty()) {
            return Flux.empty();
        }
        return relationRepository.findProductIdsByTagIds(tagIds);
    }

    @Override
    public Mono<List<Long>> findProductIdsByTagSlugs(Collection<String> slugs) {
        if (slugs == null || slugs.isEmpty()) {
            return Mono.just(List.of());
        }

        // Unknown slugs are ignored, and if none resolve the result is an empty list. Product ids
        // are deduplicated because one product may carry several of the tags.
        return tagRepository.findBySlugIn(slugs)
            .map(ProductTag::getId)
            .collectList()
            .flatMap(tagIds -> tagIds.isEmpty()
                ? Mono.just(List.<Long>of())
                : relationRepository.findProductIdsByTagIds(tagIds)
                    .distinct()
                    .collectList());
    }

    /**
     * Copies the counted projection field by field into the API response.
     */
    private static ProductTagResponse toResponse(ProductTagWithCounts tag) {
        return ProductTagResponse.builder()
            .id(tag.id())
            .name(tag.name())
            .slug(tag.slug())
            .productCount(tag.productCount())
            .publishedProductCount(tag.publishedProductCount())
            .createdAt(tag.createdAt())
            .updatedAt(tag.updatedAt())
            .build();
    }

    /**
     * Builds the error from a message key, the offending value as argument and a default text; the
     * helpers below follow the same pattern.
     */
    private static NotFoundException tagNotFound(Long id) {
        return new NotFoundException("problemDetail.ecommerce.tag.notFound", new Object[] {id},
            "Tag not found");
    }

    private static BadRequestException slugExists(String slug) {
        return new BadRequestException("problemDetail.ecommerce.tag.slugExists", new Object[] {slug},
            "Tag slug already exists");
    }

    private static BadRequestException nameExists(String name) {
        return new BadRequestException("problemDetail.ecommerce.tag.nameExists", new Object[] {name},
            "Tag name already exists");
    }

    private static BadRequestException tooManyTags() {
        return new BadRequestException("problemDetail.ecommerce.tag.tooMany",
            new Object[] {MAX_TAGS_PER_PRODUCT}, "Too many tags on product");
    }
}
