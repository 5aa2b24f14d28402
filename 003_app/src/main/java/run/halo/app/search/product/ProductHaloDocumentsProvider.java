/*
 * Builds search documents for products, either as a full batch of every published product or one
 * at a time through the static convert that the event listener uses. The batch path loads the
 * published products once. It then fetches descriptions, categories and tags for all of them in
 * bulk, joins the three results with zip, and maps each product through convert using lookups from
 * those maps. convert fills every document field from the product and its related data, treating a
 * missing description, category or tag list as empty.
 */
package run.halo.app.search.product;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.util.ProductPermalinks;
import run.halo.app.search.HaloDocument;
import run.halo.app.search.HaloDocumentsProvider;

/**
 * Halo product provider implementation.
 */
@Component
@RequiredArgsConstructor
public class ProductHaloDocumentsProvider implements HaloDocumentsProvider {

    /**
     * Serves both as the document type and as the prefix of every document id, and the listener
     * uses the same prefix to build delete ids.
     */
    public static final String PRODUCT_DOCUMENT_TYPE = "product.ecommerce.halo.run";

    private final ProductRepository productRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductCategoryRepository productCategoryRepository;

    private final ProductTagService productTagService;

    @Override
    public Flux<HaloDocument> fetchAll() {
        // Collecting into a list lets the ids be gathered once and the same products be iterated
        // again after the related data arrives.
        return productRepository.findAllByStatus(Product.ProductStatus.PUBLISHED)
            .collectList()
            .flatMapMany(products -> {
                // Returning early avoids bulk queries with empty id lists when nothing is
                // published.
                if (products.isEmpty()) {
                    return Flux.empty();
                }

                List<Long> productIds = products.stream()
                    .map(Product::getId)
                    .toList();

                // The map is keyed by product id; if two descriptions shared a product id, the
                // later one would replace the earlier.
                Mono<Map<Long, ProductDescription>> descriptionMapMono =
                    productDescriptionRepository.findByProductIdIn(productIds)
                        .collectMap(ProductDescription::getProductId);

                // Null category ids are dropped and duplicates removed, so products that share a
                // category cost one lookup. For example, [3, null, 3, 5] becomes [3, 5].
                List<Long> categoryIds = products.stream()
                    .map(Product::getCategoryId)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();

                // A category id that is not found simply has no entry in the map, so its products
                // end up with no category.
                Mono<Map<Long, ProductCategory>> categoryMapMono = Flux.fromIterable(
                        categoryIds)
                    .flatMap(categoryId ->
                        productCategoryRepository.findById(categoryId)
                            .map(category -> Map.entry(categoryId, category))
                    )
                    .collectMap(Map.Entry::getKey, Map.Entry::getValue);

                Mono<Map<Long, List<ProductTagSummary>>> tagMapMono =
                    productTagService.getTagsByProductIds(productIds);

                return Mono.zip(descriptionMapMono, categoryMapMono, tagMapMono)
                    .flatMapMany(tuple -> {
                        Map<Long, ProductDescription> descriptionMap = tuple.getT1();
                        Map<Long, ProductCategory> categoryMap = tuple.getT2();
                        Map<Long, List<ProductTagSummary>> tagMap = tuple.getT3();

                        // A map lookup can give a null description or category, and convert
                        // handles both; missing tags default to an empty list.
                        return Flux.fromIterable(products)
                            .map(product -> convert(
                                product,
                                descriptionMap.get(product.getId()),
                                categoryMap.get(product.getCategoryId()),
                                tagMap.getOrDefault(product.getId(), List.of())
                            ));
                    });
            });
    }

    @Override
    public String getType() {
        return PRODUCT_DOCUMENT_TYPE;
    }

    /**
     * Overload for callers without tags; the document gets an empty tag list.
     */
    public static HaloDocument convert(Product product, ProductDescription description,
        ProductCategory category) {
        return convert(product, description, category, List.of());
    }

    public static HaloDocument convert(Product product, ProductDescription description,
        ProductCategory category, List<ProductTagSummary> tags) {
        HaloDocument haloDoc = new HaloDocument();
        Long productId = product.getId();

        haloDoc.setMetadataName(String.valueOf(productId));
        haloDoc.setType(PRODUCT_DOCUMENT_TYPE);
        // For example, product 7 gives "product.ecommerce.halo.run-7", which is the same form the
        // listener deletes by.
        haloDoc.setId(PRODUCT_DOCUMENT_TYPE + "-" + productId);

        haloDoc.setTitle(product.getTitle());
        haloDoc.setDescription(product.getDescription());
        // These flags are set without checking the product, so only published products should be
        // passed in, as both fetchAll and the listener do.
        haloDoc.setPublished(true);
        haloDoc.setRecycled(false);
        haloDoc.setExposed(true);

        // Content
        String content = description != null ? description.getContent() : "";
        // Jsoup removes the markup so only the visible text is indexed. For example, "<p>Red
        // <b>mug</b></p>" becomes "Red mug". A description whose content is null is stored as
        // empty.
        if (content != null) {
            Document document = Jsoup.parse(content);
            haloDoc.setContent(document.text());
        } else {
            haloDoc.setContent("");
        }

        // Categories
        if (category != null && category.getSlug() != null) {
            // Only the slug is indexed, and a category without a slug yields an empty category
            // list.
            haloDoc.setCategories(List.of(category.getSlug()));
        } else {
            haloDoc.setCategories(List.of());
        }

        // Tags
        haloDoc.setTags(tags.stream().map(ProductTagSummary::slug).toList());

        // Owner
        haloDoc.setOwnerName("system");

        // Time
        haloDoc.setUpdateTimestamp(product.getUpdatedAt());
        // When the creation time is missing, the current time is used instead, so that value
        // changes each time the document is rebuilt.
        haloDoc.setCreationTimestamp(product.getCreatedAt() != null ? product.getCreatedAt() :
            Instant.now());

        // Permalink
        haloDoc.setPermalink(ProductPermalinks.of(product));

        // Annotations
        if (product.getMinPrice() != null) {
            // Annotations are set only when a minimum price exists; otherwise they are left as the
            // new document has them.
            haloDoc.setAnnotations(Map.of("minPrice", product.getMinPrice().toString()));
        }

        return haloDoc;
    }
}
