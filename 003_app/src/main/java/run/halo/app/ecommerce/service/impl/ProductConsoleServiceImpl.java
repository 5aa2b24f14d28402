/*
 * Serves the console's product listing and detail reads over a reactive relational store. query
 * first turns the filter record into a Query in buildQuery, which may wait on category and tag
 * lookups, then selects one page of Product rows and counts all matches. Both listing and getById
 * pass products through toResponses. That method batch-loads descriptions, images, variants and
 * tags for all ids at once and joins them in memory, so a page costs a fixed number of lookups
 * rather than one set per product.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductTagService;

/**
 * Default implementation of {@link ProductConsoleService}.
 */
@Service
@RequiredArgsConstructor
class ProductConsoleServiceImpl implements ProductConsoleService {

    /**
     * Used for the criteria-based select and count; the repositories below serve the lookups by
     * product id.
     */
    private final R2dbcEntityTemplate entityTemplate;
    private final ProductRepository productRepository;
    private final ProductDescriptionRepository productDescriptionRepository;
    private final ProductImageRepository productImageRepository;
    private final ProductVariantRepository productVariantRepository;
    private final ProductCategoryService productCategoryService;
    private final ProductTagService productTagService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable) {
        // The Query is built before paging is applied, so the same filter feeds both the paged
        // select and the unpaged count.
        return buildQuery(query)
            .flatMap(entityQuery -> entityTemplate.select(entityQuery.with(pageable), Product.class)
                .collectList()
                .flatMapMany(this::toResponses)
                .collectList()
                .flatMap(products -> {
                    // getPage subscribes to this count only when the page content cannot settle
                    // the total, e.g. page 0 of size 20 returning 7 rows gives a total of 7 with
                    // no count query.
                    Mono<Long> getCount = entityTemplate.count(entityQuery, Product.class);
                    return ReactivePageableExecutionUtils.getPage(products, pageable, getCount);
                }));
    }

    @Override
    public Mono<ProductResponse> getById(Long id) {
        // An unknown id gives an empty Mono rather than an error.
        return productRepository.findById(id)
            .flatMap(this::toResponse);
    }

    /**
     * Reuses the batch path for one product; single() holds because toResponses emits exactly one
     * response per input product.
     */
    private Mono<ProductResponse> toResponse(Product product) {
        return toResponses(List.of(product))
            .single();
    }

    /**
     * Emits responses in the same order as the products list; an empty list returns early so no
     * repository is queried with an empty id list.
     */
    private Flux<ProductResponse> toResponses(List<Product> products) {
        if (products.isEmpty()) {
            return Flux.empty();
        }
        List<Long> productIds = products.stream()
            .map(Product::getId)
            .toList();
        // collectMap keeps one description per product id; if several rows share an id, the last
        // one emitted wins.
        Mono<Map<Long, ProductDescription>> descriptionMapMono =
            productDescriptionRepository.findByProductIdIn(productIds)
                .collectMap(ProductDescription::getProductId);
        // Images arrive sorted by sortOrder and collectMultimap keeps arrival order within each
        // product, so each list is already in display order; the copy makes each list
        // unmodifiable.
        Mono<Map<Long, List<ProductImage>>> imageMapMono =
            productImageRepository.findByProductIdInOrderBySortOrderAsc(productIds)
                .collectMultimap(ProductImage::getProductId)
                .map(multimap -> multimap.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue()))));
        // Variants are grouped by product id with groupingBy, then copied into unmodifiable lists.
        Mono<Map<Long, List<ProductVariant>>> variantMapMono =
            productVariantRepository.findByProductIdIn(productIds)
                .collectList()
                .map(variants -> variants.stream()
                    .collect(Collectors.groupingBy(ProductVariant::getProductId)))
                .map(grouped -> grouped.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey,
                        entry -> List.copyOf(entry.getValue()))));
        Mono<Map<Long, List<ProductTagSummary>>> tagMapMono =
            productTagService.getTagsByProductIds(productIds);

        // Waits for all four lookups. A product missing from a map gets null for its description
        // and empty lists for images, variants and tags.
        return Mono.zip(descriptionMapMono, imageMapMono, variantMapMono, tagMapMono)
            .flatMapMany(tuple -> {
                Map<Long, ProductDescription> descriptionMap = tuple.getT1();
                Map<Long, List<ProductImage>> imageMap = tuple.getT2();
                Map<Long, List<ProductVariant>> variantMap = tuple.getT3();
                Map<Long, List<ProductTagSummary>> tagMap = tuple.getT4();
                return Flux.fromIterable(products)
                    .map(product -> ProductResponse.mapProduct(product,
                        descriptionMap.get(product.getId()),
                        imageMap.getOrDefault(product.getId(), List.of()),
                        variantMap.getOrDefault(product.getId(), List.of()),
                        tagMap.getOrDefault(product.getId(), List.of())));
            });
    }

    /**
     * Collects filters into a list that is ANDed together at the end; with no filters the Criteria
     * is empty and matches every product.
     */
    private Mono<Query> buildQuery(ProductConsoleQuery query) {
        var criteria = new ArrayList<Criteria>();
        if (StringUtils.hasText(query.keyword())) {
            var keyword = query.keyword().trim();
            // The keyword matches anywhere in title or description, ignoring case, e.g. ' shoe '
            // becomes a %shoe% pattern on both columns joined by OR.
            criteria.add(Criteria.where("title").like("%" + keyword + "%").ignoreCase(true)
                .or(Criteria.where("description").like("%" + keyword + "%").ignoreCase(true)));
        }
        if (!CollectionUtils.isEmpty(query.types())) {
            criteria.add(Criteria.where("productType").in(query.types()));
        }
        if (!CollectionUtils.isEmpty(query.statuses())) {
            criteria.add(Criteria.where("status").in(query.statuses()));
        }
        Mono<Void> categoryCriteriaMono = Mono.empty();
        if (query.categoryId() != null) {
            // Filtering by a category also takes in all its descendants; the category itself is
            // appended and duplicates dropped before building one IN condition.
            categoryCriteriaMono = productCategoryService.getDescendantCategoryIds(query.categoryId())
                .concatWithValues(query.categoryId())
                .distinct()
                .collectList()
                .doOnNext(categoryIds -> criteria.add(Criteria.where("categoryId").in(categoryIds)))
                .then();
        }

        Mono<Void> tagCriteriaMono = Mono.empty();
        if (!CollectionUtils.isEmpty(query.tagIds())) {
            tagCriteriaMono = productTagService.findProductIdsByTagIds(query.tagIds())
                .collectList()
                .doOnNext(productIds -> {
                    // When no product has any of the given tags, an equality test on id -1 is
                    // added in place of an empty IN list.
                    if (productIds.isEmpty()) {
                        criteria.add(Criteria.where("id").is(-1L));
                    } else {
                        criteria.add(Criteria.where("id").in(productIds));
                    }
                })
                .then();
        }

        // The two lookups run one after the other. fromSupplier builds the Query only after both
        // have added their criteria, so no filter that was still loading is left out.
        return categoryCriteriaMono
            .then(tagCriteriaMono)
            .then(Mono.fromSupplier(() -> Query.query(Criteria.from(criteria))));
    }
}
