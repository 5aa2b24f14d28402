/*
 * Serves storefront product reads: filtered, paged product lists, a single product with its
 * variants, images, description and tags, and related products. buildQuery turns a ProductUcQuery
 * into one AND-ed Criteria, first resolving category descendants and tag slugs through the
 * category and tag services. query runs that Criteria for one page and attaches tags in a single
 * batch lookup. getRelatedProducts keeps the product's own related-id order and falls back to
 * newer published products of the same category when that list is empty or none of its entries is
 * published.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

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
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.service.ProductUcService;

/*
 * Read-side service for the UC storefront: paginated catalogue queries,
 * full-product detail (variants + images + description + tags), and
 * related-product lookup with a same-category fallback.
 */
@Service
@RequiredArgsConstructor
class ProductUcServiceImpl implements ProductUcService {

    /**
     * Upper bound on same-category fallback results, which is separate from the cap of 8 applied
     * to explicitly related products.
     */
    private static final int RELATED_FALLBACK_LIMIT = 4;

    private final R2dbcEntityTemplate entityTemplate;

    private final ProductRepository productRepository;

    private final ProductCategoryService productCategoryService;

    private final ProductVariantRepository productVariantRepository;

    private final ProductImageRepository imageRepository;

    private final ProductDescriptionRepository descriptionRepository;

    private final ProductTagService productTagService;

    @Override
    public Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable) {
        // The same Query is used twice: once with the pageable for the rows, and once without it
        // for the total count.
        return buildQuery(query)
            .flatMap(q -> entityTemplate.select(q.with(pageable), Product.class)
                .collectList()
                .flatMap(products -> {
                    // An empty page returns before any tag lookup or count query is made.
                    if (products.isEmpty()) {
                        return ReactivePageableExecutionUtils.getPage(
                            List.<ProductResponse>of(), pageable, Mono.just(0L));
                    }
                    var ids = products.stream().map(Product::getId).toList();
                    // Tags for every product on the page come from one batch call keyed by product
                    // id; a product missing from the map gets an empty tag list.
                    return productTagService.getTagsByProductIds(ids)
                        .flatMap(tagMap -> {
                            // List entries carry no description, images or variants; only
                            // getDetail loads those.
                            List<ProductResponse> content = products.stream()
                                .map(p -> ProductResponse.mapProduct(p, null, List.of(), List.of(),
                                    tagMap.getOrDefault(p.getId(), List.<ProductTagSummary>of())))
                                .toList();
                            // The count Mono is lazy, so ReactivePageableExecutionUtils subscribes
                            // to it only when the total can't be worked out from the page itself,
                            // for example when the page is full.
                            Mono<Long> count = entityTemplate.count(q, Product.class);
                            return ReactivePageableExecutionUtils.getPage(content, pageable, count);
                        });
                }));
    }

    @Override
    public Mono<ProductResponse> getDetail(Product product) {
        var productId = product.getId();

        Mono<List<ProductVariant>> getVariants = productVariantRepository
            .findAllByProductIdAndStatus(productId, ProductVariant.ProductVariantStatus.PUBLISHED)
            .collectList();

        Mono<List<ProductImage>> getImages = imageRepository
            .findByProductIdOrderBySortOrderAsc(productId)
            .collectList();

        // The description is wrapped in Optional because an empty Mono inside Mono.zip would make
        // the whole detail empty for a product that has no description.
        Mono<Optional<ProductDescription>> getContent = descriptionRepository
            .findByProductId(productId)
            .map(Optional::of)
            .defaultIfEmpty(Optional.empty());

        Mono<List<ProductTagSummary>> getTags = productTagService.getTagsByProductId(productId);

        // The tuple positions differ from the argument order of mapProduct: T3 is the description,
        // T2 the images, T1 the variants and T4 the tags.
        return Mono.zip(getVariants, getImages, getContent, getTags)
            .map(t -> ProductResponse.mapProduct(
                product,
                t.getT3().orElse(null),
                t.getT2(),
                t.getT1(),
                t.getT4()
            ));
    }

    @Override
    public Mono<List<ProductResponse>> getRelatedProducts(Product product, boolean fallbackEnabled) {
        // A null related-id list is treated like an empty one.
        var relatedIds = product.getRelatedProductIds() == null
            ? List.<Long>of()
            : product.getRelatedProductIds();

        if (relatedIds.isEmpty()) {
            return fallbackEnabled
                ? sameCategoryFallback(product)
                : Mono.just(List.<ProductResponse>of());
        }

        // findAllById returns products in no guaranteed order, so toPublishedInOrder puts them
        // back in the stored related-id order.
        return productRepository.findAllById(relatedIds)
            .collectList()
            .map(products -> toPublishedInOrder(products, relatedIds))
            .flatMap(published -> published.isEmpty() && fallbackEnabled
                ? sameCategoryFallback(product)
                : Mono.just(published));
    }

    private static List<ProductResponse> toPublishedInOrder(List<Product> products, List<Long> order) {
        var byId = products.stream()
            .filter(p -> p.getStatus() == Product.ProductStatus.PUBLISHED)
            .collect(Collectors.toMap(Product::getId, p -> p));
        // Walking the id list keeps the configured order and drops missing or unpublished ids
        // before the limit is applied. For example, with ids [5, 3, 9] where 3 is a draft, the
        // result is [5, 9].
        return order.stream()
            .map(byId::get)
            .filter(Objects::nonNull)
            .limit(8)
            .map(ProductResponse::mapProduct)
            .toList();
    }

    private Mono<List<ProductResponse>> sameCategoryFallback(Product product) {
        // Without a category there is nothing to match on, so an empty list is returned rather
        // than every published product.
        if (product.getCategoryId() == null) {
            return Mono.just(List.of());
        }
        // Excludes the product itself and returns the highest ids first, up to
        // RELATED_FALLBACK_LIMIT.
        var criteria = Criteria.where("status").is(Product.ProductStatus.PUBLISHED)
            .and("categoryId").is(product.getCategoryId())
            .and("id").not(product.getId());
        Query query = Query.query(criteria)
            .sort(Sort.by("id").descending())
            .limit(RELATED_FALLBACK_LIMIT);
        return entityTemplate.select(query, Product.class)
            .map(ProductResponse::mapProduct)
            .collectList();
    }

    private Mono<Query> buildQuery(ProductUcQuery query) {
        // This mutable list is filled synchronously here and also later in the category and tag
        // callbacks; the final Query is built only after both of those have run.
        var criteria = new ArrayList<Criteria>();
        // Only published products are ever listed.
        criteria.add(Criteria.where("status").is(Product.ProductStatus.PUBLISHED));

        if (StringUtils.hasText(query.keyword())) {
            // Case-insensitive substring match on the title; the keyword is placed between %
            // wildcards as is.
            criteria.add(Criteria.where("title")
                .like("%" + query.keyword() + "%")
                .ignoreCase(true));
        }

        BigDecimal minPrice = query.minPrice();
        if (minPrice != null) {
            // The price filters keep products whose price range overlaps the requested one. For
            // example, a product priced 10–20 with minPrice 15 passes because its maxPrice of 20
            // is at least 15.
            criteria.add(Criteria.where("maxPrice").greaterThanOrEquals(minPrice));
        }
        BigDecimal maxPrice = query.maxPrice();
        if (maxPrice != null) {
            criteria.add(Criteria.where("minPrice").lessThanOrEquals(maxPrice));
        }

        Mono<Void> categoryCriteriaMono = Mono.empty();
        if (query.categoryId() != null) {
            // Matches the chosen category and all of its descendants; the category's own id is
            // appended and duplicates are removed before the IN list is built.
            categoryCriteriaMono = productCategoryService.getDescendantCategoryIds(query.categoryId())
                .concatWithValues(query.categoryId())
                .distinct()
                .collectList()
                .doOnNext(categoryIds -> criteria.add(Criteria.where("categoryId").in(categoryIds)))
                .then();
        }

        Mono<Void> tagCriteriaMono = Mono.empty();
        if (!CollectionUtils.isEmpty(query.tagSlugs())) {
            tagCriteriaMono = productTagService.findProductIdsByTagSlugs(query.tagSlugs())
                .doOnNext(productIds -> {
                    // When no product carries the tags, an id equal to -1 is required instead of
                    // using an empty IN list, so the tag filter still restricts the results.
                    if (productIds.isEmpty()) {
                        criteria.add(Criteria.where("id").is(-1L));
                    } else {
                        criteria.add(Criteria.where("id").in(productIds));
                    }
                })
                .then();
        }

        // The steps run in sequence so that both callbacks have added their criteria before the
        // supplier reads the list; Criteria.from joins all entries with AND.
        return categoryCriteriaMono
            .then(tagCriteriaMono)
            .then(Mono.fromSupplier(() -> Query.query(Criteria.from(criteria))));
    }

}
