/*
 * Serves product queries to themes. list converts loose template parameters into
 * ProductListParams, turns page, size and sort into a PageRequest, adds only the filters that are
 * present and meaningful to a ProductUcQuery, and wraps the page returned by ProductUcService as a
 * ListResult. getByHandle loads a published product by handle and expands it through getDetail.
 */
package run.halo.app.ecommerce.finder.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.finder.ProductFinder;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.utils.SortUtils;
import run.halo.app.theme.finders.Finder;

import tools.jackson.databind.json.JsonMapper;

/**
 * 商品前台查询服务实现。
 */
@Finder("productFinder")
@RequiredArgsConstructor
public class ProductFinderImpl implements ProductFinder {

    private final ProductUcService productUcService;
    private final ProductRepository productRepository;

    @Override
    public Mono<ListResult<ProductResponse>> list(Map<String, Object> params) {
        // Keys are bound by name onto the record components, so "page", "size", "sort", "keyword",
        // "categoryId", "minPrice", "maxPrice" and "tag" are the accepted parameters.
        var productListParams = JsonMapper.shared().convertValue(params, ProductListParams.class);
        // Callers give a 1-based page while PageRequest is 0-based: page 3 becomes index 2, and
        // null, 0 or negative pages become index 0.
        var pageNumber = Optional.ofNullable(productListParams.page())
            .filter(p -> p > 0)
            .map(p -> p - 1)
            .orElse(0);
        // Sizes outside 1 to 999 fall back to 10 rather than being capped, so a size of 1000
        // yields 10 items.
        var pageSize = Optional.ofNullable(productListParams.size())
            .filter(s -> s > 0 && s < 1000)
            .orElse(10);
        var sort = Optional.ofNullable(productListParams.sort())
            .map(SortUtils::resolve)
            .orElse(Sort.unsorted());

        var pageable = PageRequest.of(pageNumber, pageSize, sort);
        var queryBuilder = ProductUcService.ProductUcQuery.builder();
        // A blank keyword and a category id of zero or less are dropped, so they never narrow the
        // query.
        Optional.ofNullable(productListParams.keyword())
            .filter(k -> !k.isBlank())
            .ifPresent(queryBuilder::keyword);
        Optional.ofNullable(productListParams.categoryId())
            .filter(id -> id > 0L)
            .ifPresent(queryBuilder::categoryId);
        Optional.ofNullable(productListParams.minPrice())
            .ifPresent(queryBuilder::minPrice);
        Optional.ofNullable(productListParams.maxPrice())
            .ifPresent(queryBuilder::maxPrice);
        // Tag values are passed on as tag slugs; an empty list adds no filter.
        Optional.ofNullable(productListParams.tag())
            .filter(tags -> !tags.isEmpty())
            .ifPresent(queryBuilder::tagSlugs);

        return productUcService.query(queryBuilder.build(), pageable)
            .map(ListResult::fromPage);
    }

    @Override
    public Mono<ProductResponse> getByHandle(String handle) {
        // A null or blank handle returns empty without a repository call.
        if (!StringUtils.hasText(handle)) {
            return Mono.empty();
        }
        // Products in any status other than PUBLISHED yield an empty result.
        return productRepository.findOneByHandleAndStatus(handle, Product.ProductStatus.PUBLISHED)
            .flatMap(productUcService::getDetail);
    }

    record ProductListParams(Integer page, Integer size, List<String> sort,
        String keyword, Long categoryId, BigDecimal minPrice, BigDecimal maxPrice,
        List<String> tag) {
    }
}
