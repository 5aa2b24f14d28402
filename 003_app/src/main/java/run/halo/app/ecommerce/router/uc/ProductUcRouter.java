/*
 * Returns one published product by id for the user center. The variants, images and description
 * are added only when the matching query flag is true. The handler binds the flags into
 * ProductDetailRequest and looks up the product restricted to PUBLISHED status. It then runs the
 * three optional lookups and an unconditional tag lookup, and zips the four results into a single
 * ProductResponse. If no matching product exists, the request fails with NotFoundException before
 * any of the side lookups run.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Example;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductTagSummary;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Custom endpoint for user center.
 */
@Component
@RequiredArgsConstructor
class ProductUcRouter implements CustomEndpoint {
    private final ProductRepository productRepository;
    private final ProductVariantRepository productVariantRepository;
    private final ProductDescriptionRepository descriptionRepository;
    private final ProductImageRepository imageRepository;
    private final ProductTagService productTagService;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Local tag that groups this router's single operation in the API docs.
        final var tag = "EcommerceProductUc";
        return SpringdocRouteBuilder.route()
            .GET("/products/{id}", this::getProductById, builder -> {
                builder.operationId("getProductById")
                    .tag(tag)
                    .description("Get product details by ID.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("The ID of the product.")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementation(ProductResponse.class));
                // Adds the three optional boolean query flags to the documented operation. Their
                // names must match the record components of ProductDetailRequest so that binding
                // picks them up.
                ProductDetailRequest.buildParameters(builder);
            })
            .build();
    }

    private Mono<ServerResponse> getProductById(ServerRequest serverRequest) {
        // The id is taken from the path before the query flags are bound.
        final var id = EcommerceRequestIds.pathId(serverRequest, "id");
        // bind fills ProductDetailRequest from the query string. Any flag not supplied stays null.
        Mono<ProductResponse> product = serverRequest.bind(ProductDetailRequest.class)
            .flatMap(detailRequest -> getProductById(id, detailRequest));
        return ServerResponse.ok().body(product, ProductResponse.class);
    }

    private Mono<ProductResponse> getProductById(Long id,
        ProductDetailRequest detailRequest) {
        // The Example probe sets both status and id. A product that has this id but is not
        // PUBLISHED therefore matches nothing and is reported as not found.
        Product condition = new Product();
        condition.setStatus(Product.ProductStatus.PUBLISHED);
        condition.setId(id);

        // The error supplier is used only when the lookup completes empty. The exception is built
        // lazily, and the message key goes to NotFoundException.
        return productRepository.findOne(Example.of(condition))
            .switchIfEmpty(
                Mono.error(
                    () -> new NotFoundException("problemDetail.ecommerce.product.notFound", null,
                        "Product not found")
                )
            )
            .flatMap(product -> {
                // justOrEmpty turns a null flag into empty, and filter turns false into empty, so
                // the query runs only for an explicit true. Wrapping the outcome in Optional turns
                // "not requested" into a value. Without it, Mono.zip below would complete empty
                // and the whole product response would vanish.
                Mono<Optional<List<ProductVariant>>> getVariants =
                    Mono.justOrEmpty(detailRequest.includeVariants())
                        .filter(Boolean::booleanValue)
                        .flatMap(__ -> {
                            // The variant probe limits the results to PUBLISHED variants of this
                            // product.
                            var variantCondition = new ProductVariant();
                            variantCondition.setProductId(id);
                            variantCondition.setStatus(
                                ProductVariant.ProductVariantStatus.PUBLISHED);
                            return productVariantRepository.findAll(Example.of(variantCondition))
                                .collectList();
                        })
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                // Images are returned in ascending sortOrder. They follow the same Optional
                // pattern, so a false or missing flag still lets the zip proceed.
                Mono<Optional<List<ProductImage>>> getImages =
                    Mono.justOrEmpty(detailRequest.includeImages())
                        .filter(Boolean::booleanValue)
                        .flatMap(__ -> imageRepository.findByProductIdOrderBySortOrderAsc(id)
                            .collectList()
                        )
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                // If content is requested but findByProductId finds nothing, defaultIfEmpty still
                // yields Optional.empty. The response then carries a null description rather than
                // failing.
                Mono<Optional<ProductDescription>> getContent =
                    Mono.justOrEmpty(detailRequest.includeContent())
                        .filter(Boolean::booleanValue)
                        .flatMap(__ -> descriptionRepository.findByProductId(id))
                        .map(Optional::of)
                        .defaultIfEmpty(Optional.empty());

                // Tags are fetched on every request, whatever the three flags say.
                Mono<List<ProductTagSummary>> getTags = productTagService.getTagsByProductId(id);

                // zip waits for all four sources, and T1 to T4 follow the argument order. For
                // example, with only includeImages=true the product gets its image list, an empty
                // variant list and a null description.
                return Mono.zip(getVariants, getImages, getContent, getTags)
                    .map(tuple -> {
                        var variants = tuple.getT1();
                        var images = tuple.getT2();
                        var description = tuple.getT3();
                        return ProductResponse.mapProduct(product,
                            description.orElse(null),
                            images.orElse(List.of()),
                            variants.orElse(List.of()),
                            tuple.getT4());
                    });
            });
    }

    /**
     * The components are boxed Booleans so that an omitted query parameter binds as null. The
     * filter chain above then treats null as false.
     */
    record ProductDetailRequest(
        Boolean includeVariants,
        Boolean includeContent,
        Boolean includeImages) {
        /**
         * Documents the three query parameters only. It has no effect on how they are bound at
         * runtime.
         */
        static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeVariants")
                .description("Whether to include product variant details.")
                .required(false)
                .implementation(Boolean.class));

            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeContent")
                .description("Whether to include product content.")
                .required(false)
                .implementation(Boolean.class));

            builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("includeImages")
                .description("Whether to include product images.")
                .required(false)
                .implementation(Boolean.class));
        }
    }
}
