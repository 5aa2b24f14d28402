/*
 * Storefront product queries for theme templates: a page of published products, and one published
 * product by its handle.
 */
package run.halo.app.ecommerce.finder;

import java.util.Map;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.extension.ListResult;

/**
 * 商品前台查询服务。
 */
public interface ProductFinder {

    /**
     * 分页查询已发布商品。
     *
     * @param params 查询参数：page、size、sort、keyword、categoryId、minPrice、maxPrice、tag
     * @return 商品列表
     */
    Mono<ListResult<ProductResponse>> list(Map<String, Object> params);

    /**
     * 按 handle 查询已发布商品详情。
     */
    Mono<ProductResponse> getByHandle(String handle);
}
