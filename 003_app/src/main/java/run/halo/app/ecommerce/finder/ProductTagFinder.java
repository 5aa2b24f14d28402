package run.halo.app.ecommerce.finder;

import java.util.Map;

import org.jspecify.annotations.Nullable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.extension.ListResult;

/**
 * 商品标签前台查询服务。
 */
public interface ProductTagFinder {

    /**
     * 分页查询已发布的标签选项。
     *
     * @param params 查询参数
     * @return 标签选项列表
     */
    Mono<ListResult<ProductTagOptionResponse>> list(@Nullable Map<String, Object> params);
}
