/*
 * Lists every variant stored for a product id in the user center. The handler reads the productId
 * path variable and queries the variant repository by that id. Each entity is mapped to
 * ProductVariantResponse as it is emitted, and the results are streamed as a 200 JSON body.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.ProductVariantResponse;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.extension.GroupVersion;

/**
 * Custom endpoint for user center.
 */
@Component
@RequiredArgsConstructor
class ProductVariantUcRouter implements CustomEndpoint {
    /**
     * Tag grouping this operation in the generated API docs.
     */
    private static final String TAG = "EcommerceProductVariantUc";

    private final ProductVariantRepository productVariantRepository;

    @Override
    public GroupVersion groupVersion() {
        // Same group version as the other user-center routers, so the variant route is published
        // alongside them.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("/products/{productId}/variants", this::listProductVariants,
                builder -> builder.operationId("listEcommerceProductVariants")
                    .description("List all product variants for a given product.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("productId")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementationArray(ProductVariantResponse.class)))
            .build();
    }

    /**
     * If the product has no variants, the repository emits nothing. The reply is then still 200
     * with an empty collection.
     */
    private Mono<ServerResponse> listProductVariants(ServerRequest request) {
        final var productId = EcommerceRequestIds.pathId(request, "productId");
        // Mapping is lazy. Each entity is converted only when the body writer pulls it from the
        // stream.
        Flux<ProductVariantResponse> body = productVariantRepository.findByProductId(productId)
            .map(ProductVariantResponse::toResponse);
        return ServerResponse.ok()
            .contentType(MediaType.APPLICATION_JSON)
            .body(body, ProductVariantResponse.class);
    }
}
