/*
 * Serves the server-rendered shop pages. /shop redirects to the product list. The list page binds
 * and validates query filters, then renders a template with a product page, a category tree and
 * tag options. Product detail pages are looked up by id or by handle. A lookup by id redirects to
 * the handle permalink when the product has a handle. The subscription alias only accepts products
 * of type SUBSCRIPTION. All detail paths end in renderProductDetail, which joins the product
 * detail with its related products. Every route is wrapped by the shop-disabled filter from
 * ShopService.
 */
package run.halo.app.ecommerce.router.theme;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.webflux.core.fn.SpringdocRouteBuilder.route;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.net.URI;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Bean;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ResponseStatusException;

import reactor.core.CorePublisher;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.service.ShopService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.ProductPermalinks;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

@Component
@RequiredArgsConstructor
class ProductThemeRouter {

    private final ProductRepository productRepository;

    private final ProductCategoryService productCategoryService;

    private final ProductTagService productTagService;

    private final ProductUcService productUcService;

    private final ShopService shopService;

    /**
     * Checks the bound ProductUcQuery, because binding alone does not apply its constraints.
     */
    private final Validator validator;

    @Bean
    RouterFunction<ServerResponse> productThemeRouters() {
        // These local records are used here only as OpenAPI response schemas; the handlers render
        // plain maps with the same keys.
        record ProductDetailRenderModel(ProductResponse product) {
        }

        record ProductListRenderModel(List<ProductCategoryResponse> categoryTree,
                                      ListResult<ProductResponse> productPage,
                                      List<ProductTagOptionResponse> tagOptions) {
        }

        var tag = "ShopTemplate";
        return route()
            .GET("/shop", this::renderShopHomePage, builder -> builder.operationId("renderShopHomePage")
                .tag(tag)
                .description("Render the shop home page. Currently, we are redirecting to"
                    + " the product listing page.")
                .response(responseBuilder()
                    .responseCode(String.valueOf(HttpStatus.FOUND.value()))
                    .description("Redirect to /shop/products")
                )
            ).GET("/shop/products", this::renderProductPage, builder -> {
                builder.operationId("RenderProductListPage")
                    .tag(tag)
                    .response(responseBuilder().implementation(ProductListRenderModel.class));
                // Adds the paging and query parameters to the generated docs for this route only;
                // the handler still reads them from the request itself.
                PageableUtils.buildParameters(builder);
                ProductUcService.ProductUcQuery.buildParameters(builder);
            })
            .GET("/shop/product/{id}", this::renderProductDetailById, builder -> builder
                .operationId("RenderProductDetailPage")
                .tag(tag)
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Product ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .responseCode(String.valueOf(HttpStatus.FOUND.value()))
                    .description("Redirect to the handle-based permalink when the product has a handle")
                )
                .response(responseBuilder().implementation(ProductDetailRenderModel.class))
            )
            .GET("/shop/products/{handle}", this::renderProductDetailByHandle, builder -> builder
                .operationId("RenderProductDetailPageByHandle")
                .tag(tag)
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("handle")
                    .description("Product Handle")
                    .required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(ProductDetailRenderModel.class))
            )
            .GET("/shop/subscription/{handle}", this::renderSubscriptionPageByHandle, builder -> builder
                .operationId("RenderSubscriptionPageByHandle")
                .tag(tag)
                .description("订阅产品详情别名，复用 shop/product 模板；非订阅产品返回 404")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("handle")
                    .description("Subscription Product Handle")
                    .required(true)
                    .implementation(String.class))
                .response(responseBuilder().implementation(ProductDetailRenderModel.class))
            )
            .filter(shopService.shopDisabledFilter())
            .build();
    }

    /**
     * Always answers 302 with no body; /shop has no page of its own.
     */
    private Mono<ServerResponse> renderShopHomePage(ServerRequest serverRequest) {
        return ServerResponse.status(HttpStatus.FOUND)
            .location(URI.create("/shop/products"))
            .build();
    }

    private Mono<ServerResponse> renderProductPage(ServerRequest serverRequest) {
        // Pre-validate optional numeric request parameters before binding
        EcommerceRequestIds.optionalQueryId(serverRequest, "categoryId");
        // The return values are discarded. These calls only run their parsing so that malformed
        // values are rejected before bind.
        EcommerceRequestIds.optionalQueryDecimal(serverRequest, "minPrice");
        EcommerceRequestIds.optionalQueryDecimal(serverRequest, "maxPrice");

        // bind fills the query from request parameters. A single record field cannot take the
        // repeated tag values, so they are merged in later.
        return serverRequest.bind(ProductUcService.ProductUcQuery.class)
            .flatMap(query -> {
                // Validation errors become a RequestBodyValidationException, which stops the chain
                // before any data is loaded.
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // Parse tag query params ?tag=slug1&tag=slug2
                var tagSlugs = serverRequest.queryParams().get("tag");
                // Rebuilds the query with the tag slugs added. An absent or empty tag list becomes
                // null, so "?tag=" with no values and no tag parameter are treated the same. For
                // example, ?tag=a&tag=b gives ["a","b"].
                return Mono.just(ProductUcService.ProductUcQuery.builder()
                    .keyword(query.keyword())
                    .categoryId(query.categoryId())
                    .minPrice(query.minPrice())
                    .maxPrice(query.maxPrice())
                    .tagSlugs(tagSlugs != null && !tagSlugs.isEmpty() ? tagSlugs : null)
                    .build());
            })
            .flatMap(query -> {
                // Sort by id descending is handed to resolvePageable together with the exchange.
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                var productPage = productUcService.query(query, pageable)
                    .map(ListResult::fromPage);
                var categoryTree = productCategoryService.listTree();
                // At most 50 published tags are offered as filter options.
                var tagOptions = productTagService.listPublishedOptions(50).collectList();

                // The map holds unresolved publishers, not values. The three lookups are left for
                // the view rendering to resolve, so none of them blocks here.
                var model = Map.<String, CorePublisher<? extends Object>>of(
                    "categoryTree", categoryTree,
                    "productPage", productPage,
                    "tagOptions", tagOptions
                );

                return ServerResponse.ok().render("shop/products", model);
            });
    }

    private Mono<ServerResponse> renderProductDetailById(ServerRequest serverRequest) {
        // Only PUBLISHED products match. Any other status, or a missing id, gives a 404.
        final long productId = EcommerceRequestIds.pathId(serverRequest, "id");
        return productRepository.findOneByIdAndStatus(productId, Product.ProductStatus.PUBLISHED)
            .switchIfEmpty(Mono.error(ProductThemeRouter::productNotFound))
            .flatMap(product -> {
                // A product with a handle is redirected with a 302 to its handle permalink, so it
                // has one canonical address. A blank or null handle renders the page in place.
                if (StringUtils.hasText(product.getHandle())) {
                    return ServerResponse.status(HttpStatus.FOUND)
                        .location(URI.create(ProductPermalinks.of(product)))
                        .build();
                }
                return renderProductDetail(product);
            });
    }

    private Mono<ServerResponse> renderProductDetailByHandle(ServerRequest serverRequest) {
        // The handle is used as given. Only a published product with that exact handle is
        // rendered; otherwise the result is a 404, as in the id lookup.
        var handle = serverRequest.pathVariable("handle");
        return productRepository.findOneByHandleAndStatus(handle, Product.ProductStatus.PUBLISHED)
            .switchIfEmpty(Mono.error(ProductThemeRouter::productNotFound))
            .flatMap(this::renderProductDetail);
    }

    private static NotFoundException productNotFound() {
        return new NotFoundException("problemDetail.ecommerce.product.notFound", null,
            "Product not found");
    }

    private Mono<ServerResponse> renderProductDetail(Product product) {
        // Reads the shop config to decide whether related products may fall back. A missing config
        // counts as true through defaultIfEmpty.
        var getProduct = productUcService.getDetail(product);
        // fallbackEnabled 为 null 或 true 时回落;仅显式 false 才关闭回落。
        var getRelatedProducts = shopService.getShopConfig()
            .map(setting -> !Boolean.FALSE.equals(setting.getRelatedProductsFallbackEnabled()))
            .defaultIfEmpty(true)
            .flatMap(fallbackEnabled -> productUcService.getRelatedProducts(product, fallbackEnabled));
        // zip emits only when both sources emit. If either is empty, no page is rendered and the
        // result is empty.
        return Mono.zip(getProduct, getRelatedProducts)
            .flatMap(tuple -> ServerResponse.ok().render("shop/product",
                Map.of("product", tuple.getT1(), "relatedProducts", tuple.getT2())));
    }

    // 订阅产品详情别名路由
    private Mono<ServerResponse> renderSubscriptionPageByHandle(ServerRequest serverRequest) {
        var handle = serverRequest.pathVariable("handle");
        // An unknown handle and a published product of another type both end in the same 404. The
        // filter is what makes this differ from the plain handle route. The error object is
        // created on every call, even when it is not emitted.
        return productRepository.findOneByHandleAndStatus(handle, Product.ProductStatus.PUBLISHED)
            .filter(p -> p.getProductType() == Product.ProductType.SUBSCRIPTION)
            .switchIfEmpty(Mono.error(new ResponseStatusException(HttpStatus.NOT_FOUND,
                "Subscription product not found: " + handle)))
            .flatMap(this::renderProductDetail);
    }
}
