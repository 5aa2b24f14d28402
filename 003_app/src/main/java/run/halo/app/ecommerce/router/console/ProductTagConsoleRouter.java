/*
 * Serves the console HTTP routes for listing, fetching, creating, renaming and deleting product
 * tags, under the same API group as the category router. Handlers parse path ids and query
 * parameters and pass create and update bodies through readBody for validation. They then call
 * ProductTagService and return its result as JSON. Delete is the only route with a side effect
 * here: for each product id the service reports, it publishes a ProductUpdatedEvent before
 * answering 204. ProductTagPage exists only so the docs have a concrete type for the paged list.
 */
package run.halo.app.ecommerce.router.console;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Arrays;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.model.ProductTagRequest;
import run.halo.app.ecommerce.model.ProductTagResponse;
import run.halo.app.ecommerce.model.ProductTagUpdateRequest;
import run.halo.app.ecommerce.model.ProductTagUsage;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Console router for managing product tags.
 */
@Component
@RequiredArgsConstructor
class ProductTagConsoleRouter implements CustomEndpoint {

    /**
     * Answers every route. delete emits a collection of product ids that deleteTag turns into
     * events.
     */
    private final ProductTagService productTagService;

    /**
     * Used only inside readBody, so create and update share one validation path.
     */
    private final Validator validator;

    /**
     * Spring event publisher used only by deleteTag, once per affected product id.
     */
    private final ApplicationEventPublisher eventPublisher;

    /**
     * The list route uses a block lambda because it must call PageableUtils.buildParameters on the
     * same builder before adding keyword and usage. As with the other routes, these declarations
     * only document the API; the handlers read the values themselves.
     */
    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/product-tags",
                this::listTags,
                builder -> {
                    builder.operationId("ListProductTags")
                        .tag("ProductTag")
                        .description("List product tags with usage counts.")
                        .response(
                            org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                                .implementation(ProductTagPage.class)
                        );
                    // Adds the shared paging query parameters to this operation's docs.
                    PageableUtils.buildParameters(builder);
                    builder.parameter(
                            org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                .in(ParameterIn.QUERY)
                                .name("keyword")
                                .description("Match the tag name or slug")
                                .required(false)
                                .implementation(String.class)
                        )
                        .parameter(
                            org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                                .in(ParameterIn.QUERY)
                                .name("usage")
                                .description("Filter by usage: ALL, USED or UNUSED")
                                .required(false)
                                .implementation(ProductTagUsage.class)
                        );
                }
            )
            .GET("/product-tags/{id}",
                this::getTag,
                builder -> builder.operationId("GetProductTag")
                    .tag("ProductTag")
                    .description("Get a product tag by ID.")
                    .parameter(
                        org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder()
                            .in(ParameterIn.PATH)
                            .name("id")
                            .required(true)
                            .implementation(Long.class)
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .implementation(ProductTagResponse.class)
                    )
            )
            .POST("/product-tags",
                this::createTag,
                builder -> builder.operationId("CreateProductTag")
                    .tag("ProductTag")
                    .description("Create a product tag. If a tag with the same name already exists, the existing tag is returned.")
                    .requestBody(
                        org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder()
                            .required(true)
                            .content(
                                org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                                    .mediaType(MediaType.APPLICATION_JSON_VALUE)
                                    .schema(
                                        org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                                            .implementation(ProductTagRequest.class)
                                    )
                            )
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .implementation(ProductTagResponse.class)
                    )
            )
            .PUT("/product-tags/{id}",
                this::updateTag,
                builder -> builder.operationId("UpdateProductTag")
                    .tag("ProductTag")
                    .description("Rename a product tag. The slug is immutable.")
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
                            .content(
                                org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                                    .mediaType(MediaType.APPLICATION_JSON_VALUE)
                                    .schema(
                                        org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                                            .implementation(ProductTagUpdateRequest.class)
                                    )
                            )
                    )
                    .response(
                        org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                            .implementation(ProductTagResponse.class)
                    )
            )
            .DELETE("/product-tags/{id}",
                this::deleteTag,
                builder -> builder.operationId("DeleteProductTag")
                    .tag("ProductTag")
                    .description("Delete a product tag and remove it from all products.")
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
            .build();
    }

    /**
     * Same version string as ProductCategoryConsoleRouter, so the tag and category routes share
     * one group.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * keyword is null when the query parameter is absent, and usage falls back to ALL through
     * parseUsage. The pageable is resolved from the exchange together with an ascending sort on
     * name. All three are passed to page() unchanged.
     */
    private Mono<ServerResponse> listTags(ServerRequest request) {
        var keyword = request.queryParam("keyword").orElse(null);
        var usage = parseUsage(request);
        var pageable = PageableUtils.resolvePageable(
            request.exchange(),
            Sort.by("name").ascending()
        );
        return productTagService.page(keyword, usage, pageable)
            .flatMap(page -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(page));
    }

    /**
     * There is no switchIfEmpty here, so if getById completes empty the handler completes without
     * a response.
     */
    private Mono<ServerResponse> getTag(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        return productTagService.getById(id)
            .flatMap(tag -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(tag));
    }

    /**
     * The validated body goes straight to create.
     */
    private Mono<ServerResponse> createTag(ServerRequest request) {
        return readBody(request, ProductTagRequest.class)
            .flatMap(productTagService::create)
            .flatMap(tag -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(tag));
    }

    private Mono<ServerResponse> updateTag(ServerRequest request) {
        // Parsed before the body is read, so a non-numeric id throws NumberFormatException at
        // invocation time and the body is never consumed.
        var id = Long.parseLong(request.pathVariable("id"));
        return readBody(request, ProductTagUpdateRequest.class)
            .flatMap(body -> productTagService.update(id, body))
            .flatMap(tag -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(tag));
    }

    /**
     * If delete completes empty, the flatMap never runs, so no events are published and no 204 is
     * produced.
     */
    private Mono<ServerResponse> deleteTag(ServerRequest request) {
        var id = Long.parseLong(request.pathVariable("id"));
        return productTagService.delete(id)
            .flatMap(productIds -> {
                // Events are published one at a time inside flatMap, before the 204 is built. An
                // empty collection publishes nothing and still answers 204, and an exception
                // thrown while publishing fails the response.
                productIds.forEach(productId -> eventPublisher.publishEvent(
                    new ProductUpdatedEvent(this, productId)
                ));
                return ServerResponse.noContent().build();
            });
    }

    /**
     * Emits the body only if it passes validation and otherwise errors with
     * RequestBodyValidationException. A missing body makes it complete empty, so callers produce
     * no response.
     */
    private <T> Mono<T> readBody(ServerRequest request, Class<T> bodyType) {
        return request.bodyToMono(bodyType)
            .flatMap(body -> {
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            });
    }

    /**
     * Trims and upper-cases with Locale.ROOT, so " used " becomes USED regardless of the server
     * locale's case rules. The filter checks the value against the enum names before valueOf is
     * called. An unknown value such as "some" therefore falls back to ALL instead of throwing
     * IllegalArgumentException.
     */
    private static ProductTagUsage parseUsage(ServerRequest request) {
        return request.queryParam("usage")
            .map(value -> value.trim().toUpperCase(Locale.ROOT))
            .filter(value -> Arrays.stream(ProductTagUsage.values())
                .anyMatch(usage -> usage.name().equals(value)))
            .map(ProductTagUsage::valueOf)
            .orElse(ProductTagUsage.ALL);
    }

    /**
     * Schema type for the paged tag list in the API docs.
     */
    private abstract static class ProductTagPage
        implements Page<ProductTagResponse> { }
}
