/*
 * Serves product tag options to themes: optional page and size parameters are defaulted and
 * bounded, then ProductTagService returns one page of published tag options, wrapped as a
 * ListResult.
 */
package run.halo.app.ecommerce.finder.impl;

import java.util.Map;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.data.domain.PageRequest;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.finder.ProductTagFinder;
import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.extension.ListResult;
import run.halo.app.theme.finders.Finder;

import tools.jackson.databind.json.JsonMapper;

/**
 * 商品标签前台查询服务实现。
 */
@Finder("productTagFinder")
@RequiredArgsConstructor
public class ProductTagFinderImpl implements ProductTagFinder {

    static final int DEFAULT_PAGE_SIZE = 50;
    static final int MAX_PAGE_SIZE = 1000;

    private final ProductTagService productTagService;

    @Override
    public Mono<ListResult<ProductTagOptionResponse>> list(Map<String, Object> params) {
        // Null params behave like an empty parameter map, giving the defaults below.
        var query = params == null
            ? new ProductTagListParams(null, null)
            : JsonMapper.shared().convertValue(params, ProductTagListParams.class);
        // Pages are 1-based with a default of 1; the PageRequest gets page minus one, so page 2
        // becomes index 1.
        var page = Optional.ofNullable(query.page())
            .filter(p -> p > 0)
            .orElse(1);
        // Positive sizes are capped rather than rejected, so 5000 becomes 1000, while null or
        // non-positive sizes use 50.
        var size = Optional.ofNullable(query.size())
            .filter(s -> s > 0)
            .map(s -> Math.min(s, MAX_PAGE_SIZE))
            .orElse(DEFAULT_PAGE_SIZE);
        return productTagService.pagePublishedOptions(PageRequest.of(page - 1, size))
            .map(ListResult::fromPage);
    }

    record ProductTagListParams(Integer page, Integer size) {
    }
}
