/*
 * Contract for product tags: CRUD by id, keyword and usage paging, published tag options, and the
 * mapping between tags and products. The lookups by product id serve product listings that show
 * tags, and the reverse lookups by tag id or slug serve product filters. replaceProductTags sets
 * the full tag list of one product.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.ecommerce.model.ProductTagRequest;
import run.halo.app.ecommerce.model.ProductTagResponse;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.model.ProductTagUpdateRequest;
import run.halo.app.ecommerce.model.ProductTagUsage;

public interface ProductTagService {

    Mono<ProductTagResponse> create(ProductTagRequest request);

    Mono<ProductTagResponse> update(Long tagId, ProductTagUpdateRequest request);

    Mono<List<Long>> delete(Long tagId);

    Mono<ProductTagResponse> getById(Long tagId);

    /**
     * keyword and usage are nullable; a null value leaves that filter unapplied.
     */
    Mono<Page<ProductTagResponse>> page(@Nullable String keyword,
        @Nullable ProductTagUsage usage,
        Pageable pageable);

    /**
     * top is passed through to limit the size of the published-options listing.
     */
    Flux<ProductTagOptionResponse> listPublishedOptions(int top);

    Mono<Page<ProductTagOptionResponse>> pagePublishedOptions(Pageable pageable);

    /**
     * The result is keyed by product id, so tags for a whole batch of products come back in one
     * call.
     */
    Mono<Map<Long, List<ProductTagSummary>>> getTagsByProductIds(Collection<Long> productIds);

    Mono<List<ProductTagSummary>> getTagsByProductId(Long productId);

    Mono<Void> replaceProductTags(Long productId, List<Long> tagIds);

    Flux<Long> findProductIdsByTagId(Long tagId);

    /**
     * Find product IDs associated with any of the specified tags (OR logic).
     *
     * @param tagIds list of tag IDs
     * @return product IDs
     */
    Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds);

    /**
     * Find product IDs associated with any of the specified tag slugs (OR logic).
     *
     * @param tagSlugs list of tag slugs
     * @return product IDs
     */
    Mono<List<Long>> findProductIdsByTagSlugs(Collection<String> tagSlugs);
}
