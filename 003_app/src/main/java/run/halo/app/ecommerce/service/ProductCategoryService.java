/*
 * Contract for managing product categories: create, update and delete by id, single lookup, plus
 * flat, paged and tree-shaped listings. updatePosition moves one category according to a position
 * request and returns a list of category responses. getDescendantCategoryIds feeds category
 * filters that must also cover nested categories.
 */
package run.halo.app.ecommerce.service;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductCategoryPositionRequest;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;

public interface ProductCategoryService {
    Mono<ProductCategoryResponse> create(ProductCategoryRequest request);

    Mono<ProductCategoryResponse> update(Long categoryId, ProductCategoryRequest request);

    Mono<Void> delete(Long categoryId);

    Mono<ProductCategoryResponse> getById(Long categoryId);

    Flux<ProductCategoryResponse> listAll();

    Mono<Page<ProductCategoryResponse>> pageBy(Pageable pageable);

    /**
     * Unlike listAll, this returns categories arranged as a tree rather than a flat sequence.
     */
    Flux<ProductCategoryResponse> listTree();

    Mono<List<ProductCategoryResponse>> updatePosition(Long categoryId,
        ProductCategoryPositionRequest request);

    /**
     * Get all descendant category IDs of the specified category
     *
     * @param categoryId the category ID
     * @return flux of category IDs
     */
    Flux<Long> getDescendantCategoryIds(Long categoryId);
}
