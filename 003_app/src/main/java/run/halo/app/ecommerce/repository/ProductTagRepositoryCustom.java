/*
 * Declares the aggregated tag queries. Listings pair each tag with its total and published product
 * counts. Public filter options include only tags that have published products, paged by limit and
 * offset, with a matching total count.
 */
package run.halo.app.ecommerce.repository;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagOptionResponse;

/**
 * countPublishedOptions counts tags under the same joins and PUBLISHED filter that
 * listPublishedOptions pages through, so the two can form one paged result.
 */
public interface ProductTagRepositoryCustom {

    /**
     * Returns all tags along with counts of all and published products.
     *
     * @param keyword optional case-insensitive keyword
     */
    Flux<ProductTagWithCounts> findAllWithCounts(@Nullable String keyword);

    /**
     * Loads a single tag with product counts.
     *
     * @param id tag ID
     */
    Mono<ProductTagWithCounts> findWithCountsById(Long id);

    /**
     * Lists public tag filters.
     *
     * @param limit maximum number of tag options
     */
    Flux<ProductTagOptionResponse> listPublishedOptions(int limit);

    /**
     * Lists public tag filters with offset pagination.
     *
     * @param limit maximum number of tag options
     * @param offset zero-based logical offset
     */
    Flux<ProductTagOptionResponse> listPublishedOptions(int limit, long offset);

    /**
     * Counts tags that have at least one published product.
     */
    Mono<Long> countPublishedOptions();
}
