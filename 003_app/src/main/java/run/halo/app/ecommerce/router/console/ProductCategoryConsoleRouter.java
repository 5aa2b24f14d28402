/*
 * Serves the console HTTP routes that create, update, move, delete, fetch and list product
 * categories under the console.api.ecommerce.halo.run/v1alpha1 group. endpoint() binds each path
 * to a private handler and attaches springdoc metadata that only feeds the generated API docs.
 * Each handler parses the numeric path id itself, reads and validates a JSON body where the route
 * takes one, and hands the work to ProductCategoryService. It then wraps the service result in a
 * JSON response. The class keeps no mutable state; the service and Validator come in through the
 * Lombok-generated constructor.
 */
package run.halo.app.ecommerce.router.console;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Controller;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductCategoryPositionRequest;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Console router for managing product categories.
 */
@Controller
@RequiredArgsConstructor
class ProductCategoryConsoleRouter implements CustomEndpoint {

    /**
     * Receives every parsed id and validated body; the handlers only turn what it emits into HTTP
     * responses.
     */
    private final ProductCategoryService categoryService;

    /**
     * Checks request bodies in createCategory and updateCategory only; the position route skips
     * it.
     */
    private final Validator validator;

    /**
     * The builder lambdas describe parameters and bodies for the docs but enforce nothing, so an
     * id declared as Long still reaches the handler as raw text. The two PUT paths do not overlap,
     * because /{id}/position has an extra segment that /{id} cannot match.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .POST("/product-categories",
                this::createCategory,
                builder -> builder.operationId("CreateProductCategory")
                    .tag("ProductCategory")
                    .description("创建产品分类")
                    .requestBody(
                        org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                            .required(true).implementation(ProductCategoryRequest.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("200")
                            .implementation(ProductCategoryResponse.class)
                    )
            )
            .PUT("/product-categories/{id}",
                this::updateCategory,
                builder -> builder.operationId("UpdateProductCategory")
                    .tag("ProductCategory")
                    .description("更新产品分类")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .required(true)
                            .implementation(Long.class)
                    )
                    .requestBody(
                        org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                            .required(true).implementation(ProductCategoryRequest.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("200")
                            .implementation(ProductCategoryResponse.class)
                    )
            )
            .PUT("/product-categories/{id}/position",
                this::updateCategoryPosition,
                builder -> builder.operationId("UpdateProductCategoryPosition")
                    .tag("ProductCategory")
                    .description("移动产品分类在分类树中的位置")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .required(true)
                            .implementation(Long.class)
                    )
                    .requestBody(
                        org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                            .required(true)
                            .implementation(ProductCategoryPositionRequest.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("200")
                            .implementationArray(ProductCategoryResponse.class)
                    )
            )
            .DELETE("/product-categories/{id}",
                this::deleteCategory,
                builder -> builder.operationId("DeleteProductCategory")
                    .tag("ProductCategory")
                    .description("删除产品分类")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .required(true)
                            .implementation(Long.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("204")
                    )
            )
            .GET("/product-categories/{id}",
                this::getCategory,
                builder -> builder.operationId("GetProductCategory")
                    .tag("ProductCategory")
                    .description("获取产品分类详情")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .required(true)
                            .implementation(Long.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("200")
                            .implementation(ProductCategoryResponse.class)
                    )
            )
            .GET("/product-categories",
                this::listCategories,
                builder -> builder.operationId("ListProductCategories")
                    .tag("ProductCategory")
                    .description("获取所有产品分类(平铺列表)")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.QUERY)
                            .name("tree")
                            .description(
                                "Whether to return categories in a tree structure"
                            )
                            .required(false)
                            .implementation(Boolean.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .responseCode("200")
                            .implementationArray(ProductCategoryResponse.class)
                    )
            )
            .build();
    }

    /**
     * Same group and version string as ProductTagConsoleRouter, so both routers mount under one
     * API group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Validation runs before categoryService.create, so an invalid body fails with
     * RequestBodyValidationException and the service is never called. If the body is absent,
     * bodyToMono completes empty, every flatMap is skipped, and the returned Mono completes
     * without a ServerResponse.
     */
    private Mono<ServerResponse> createCategory(ServerRequest request) {
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(body -> {
                // validateObject collects every constraint failure into one Errors object rather
                // than stopping at the first.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(categoryService::create)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Uses the same validation gate as createCategory before calling update(id, req). There is no
     * switchIfEmpty here, so an empty result from the service yields no response rather than a
     * 404.
     */
    private Mono<ServerResponse> updateCategory(ServerRequest request) {
        // Parsing happens when the handler is invoked, before the body is subscribed. A path such
        // as /product-categories/abc therefore answers 404 before the body is read.
        Long id = EcommerceRequestIds.pathId(request, "id");
        return request.bodyToMono(ProductCategoryRequest.class)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(req -> categoryService.update(id, req))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * The position body is not run through the Validator. The response is whatever updatePosition
     * emits, serialized as is; the docs declare it as an array of categories.
     */
    private Mono<ServerResponse> updateCategoryPosition(ServerRequest request) {
        var id = EcommerceRequestIds.pathId(request, "id");
        // An empty body is turned into ServerWebInputException here, unlike create and update,
        // where an empty body just completes empty.
        return request.bodyToMono(ProductCategoryPositionRequest.class)
            .switchIfEmpty(Mono.error(new ServerWebInputException("Request body is required.")))
            .flatMap(body -> categoryService.updatePosition(id, body))
            .flatMap(tree -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(tree));
    }

    /**
     * then() waits for delete to complete and ignores any value it emits before building the 204.
     * An error from delete propagates and no 204 is sent.
     */
    private Mono<ServerResponse> deleteCategory(ServerRequest request) {
        Long id = EcommerceRequestIds.pathId(request, "id");
        return categoryService.delete(id)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getCategory(ServerRequest request) {
        Long id = EcommerceRequestIds.pathId(request, "id");
        // switchIfEmpty comes after flatMap, and flatMap always produces a response for an emitted
        // category. The 404 therefore fires only when getById completes empty.
        return categoryService.getById(id)
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    /**
     * Flux.defer postpones reading the query parameter and choosing the service call until the
     * response body is subscribed.
     */
    private Mono<ServerResponse> listCategories(ServerRequest request) {
        var categories = Flux.defer(() -> {
            // Boolean.parseBoolean ignores case, so tree=TRUE gives the tree. A missing parameter,
            // tree=yes or tree=1 all give false and the flat list.
            var tree = request.queryParam("tree").map(Boolean::parseBoolean)
                .orElse(false);
            if (tree) {
                return categoryService.listTree();
            }
            return categoryService.listAll();
        });
        // The Flux is streamed as the body. No content type is set here, so it is negotiated from
        // the request and the available codecs.
        return ServerResponse.ok().body(categories, ProductCategoryResponse.class);
    }

}
