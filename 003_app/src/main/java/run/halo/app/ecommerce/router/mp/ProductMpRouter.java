/*
 * Serves read-only product routes for the mini-program: paged product search, filter option
 * groups, and detail for a published product. listProducts turns the request parameters into a
 * ProductUcQuery and wraps the resulting page in a ListResult. listFilterOptions loads all
 * categories and the published tag options in parallel, then buildFilterOptions shapes them into
 * category and tag groups. The tag slugs returned there are the values listProducts accepts
 * through its repeated tag parameter. getProductById binds the include flags from the query into
 * ProductDetailRequest, loads only the related data those flags ask for, and assembles a
 * ProductResponse.
 */
package run.halo.app.ecommerce.router.mp;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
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
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.model.MpFilterOptionGroupResponse;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductTagOptionResponse;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.router.EcommerceRequestIds;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.service.ProductUcService;
import run.halo.app.ecommerce.service.ProductUcService.ProductUcQuery;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.extension.ListResult;
import run.halo.app.infra.exception.NotFoundException;

/**
 * 小程序端商品域路由。
 *
 * <p>该 Router 仅暴露小程序侧商品读取接口，面向用户展示已发布商品列表、筛选项与详情。
 */
@Component
@RequiredArgsConstructor
class ProductMpRouter implements CustomEndpoint {

    /**
     * Runs the filtered, paged product search.
     */
    private final ProductUcService productUcService;
    /**
     * Supplies the full category list used for filter options.
     */
    private final ProductCategoryService productCategoryService;
    private final ProductTagService productTagService;
    /**
     * Used only for the single published-product lookup in the detail route.
     */
    private final ProductRepository productRepository;
    /**
     * Queried only when includeVariants is true.
     */
    private final ProductVariantRepository productVariantRepository;
    /**
     * Queried only when includeContent is true.
     */
    private final ProductDescriptionRepository descriptionRepository;
    /**
     * Queried only when includeImages is true.
     */
    private final ProductImageRepository imageRepository;

    @Override
    public GroupVersion groupVersion() {
        // Every route below is published under this mini-program group and version.
        return GroupVersion.parseAPIVersion("mp.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // One shared tag groups all three operations in the generated docs.
        var tag = "EcommerceProductMp";
        // RouterFunction routes are tried in registration order. Registering the literal
        // /products/filter-options before /products/{id} keeps it from being captured as an id.
        return SpringdocRouteBuilder.route()
            .GET("/products", this::listProducts, builder -> {
                builder.operationId("MpListProducts")
                    .tag(tag)
                    .description("List published products for mini-program.")
                    .response(responseBuilder().implementation(ListResult.class));
                // Documents the query parameters for the ProductUcQuery fields.
                ProductUcQuery.buildParameters(builder);
                // Documents the paging parameters.
                PageableUtils.buildParameters(builder);
            })
            .GET("/products/filter-options", this::listFilterOptions, builder -> builder
                .operationId("MpListProductFilterOptions")
                .tag(tag)
                .description("List product filter options for mini-program.")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description("Category ID. When provided, returns direct child categories as filter options.")
                    .required(false)
                    .implementation(Long.class))
                .response(responseBuilder().implementationArray(MpFilterOptionGroupResponse.class)))
            .GET("/products/{id}", this::getProductById, builder -> {
                builder.operationId("MpGetProductById")
                    .tag(tag)
                    .description("Get product details by ID for mini-program.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("The ID of the product.")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementation(ProductResponse.class));
                // Documents the three include flags the detail route binds.
                ProductDetailRequest.buildParameters(builder);
            })
            .build();
    }

    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        // The keyword is passed untrimmed. An empty value stays "" rather than becoming null.
        var keyword = serverRequest.queryParam("keyword").orElse(null);
        var categoryId = EcommerceRequestIds.optionalQueryId(serverRequest, "categoryId");
        var minPrice = EcommerceRequestIds.optionalQueryDecimal(serverRequest, "minPrice");
        var maxPrice = EcommerceRequestIds.optionalQueryDecimal(serverRequest, "maxPrice");
        // Collects every repeated value, so ?tag=a&tag=b gives [a, b]. Absence gives null, and an
        // empty list is normalised to null when the query is built.
        var tagSlugs = serverRequest.queryParams().get("tag");

        var query = ProductUcQuery.builder()
            .keyword(keyword)
            .categoryId(categoryId)
            .minPrice(minPrice)
            .maxPrice(maxPrice)
            .tagSlugs(tagSlugs != null && !tagSlugs.isEmpty() ? tagSlugs : null)
            .build();

        // No sort argument is passed here, so ordering comes only from the request and
        // PageableUtils.
        var pageable = PageableUtils.resolvePageable(serverRequest.exchange());
        // The page from the service is converted to a ListResult before it is written.
        return productUcService.query(query, pageable)
            .map(ListResult::fromPage)
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> listFilterOptions(ServerRequest request) {
        var categoryId = EcommerceRequestIds.optionalQueryId(request, "categoryId");
        // zip subscribes to both collections and waits for both. An error in either fails the
        // whole response. The argument 50 is passed to the tag lookup as given.
        return Mono.zip(
            productCategoryService.listAll().collectList(),
            productTagService.listPublishedOptions(50).collectList()
        ).map(tuple -> buildFilterOptions(tuple.getT1(), categoryId, tuple.getT2()))
            .flatMap(filterOptions -> ServerResponse.ok().bodyValue(filterOptions));
    }

    private Mono<ServerResponse> getProductById(ServerRequest serverRequest) {
        var id = EcommerceRequestIds.pathId(serverRequest, "id");
        // Binding maps query parameters onto the record's Boolean components. Flags left out of
        // the query bind as null.
        var product = serverRequest.bind(ProductDetailRequest.class)
            .flatMap(detailRequest -> getProductById(id, detailRequest));
        // Errors from the lookup, including NotFoundException, propagate through the body
        // publisher instead of producing a 200 body.
        return ServerResponse.ok()
            .body(product, ProductResponse.class);
    }

    private Mono<ProductResponse> getProductById(Long id, ProductDetailRequest detailRequest) {
        // The probe carries only id and PUBLISHED status, so only a published product with that id
        // can match. A draft or unknown id ends in NotFoundException.
        var condition = new Product();
        condition.setStatus(Product.ProductStatus.PUBLISHED);
        condition.setId(id);

        return productRepository.findOne(Example.of(condition))
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found")))
            .flatMap(product -> {
                // Both a null flag and false yield an empty Mono here. The empty Mono is then
                // turned into Optional.empty(). The wrapping matters because Mono.zip completes
                // empty as soon as any source is empty, which would drop the whole response.
                var getVariants = Mono.justOrEmpty(detailRequest.includeVariants())
                    .filter(Boolean::booleanValue)
                    .flatMap(included -> {
                        // Only published variants of this product match the probe.
                        var variantCondition = new ProductVariant();
                        variantCondition.setProductId(id);
                        variantCondition.setStatus(ProductVariant.ProductVariantStatus.PUBLISHED);
                        return productVariantRepository.findAll(Example.of(variantCondition))
                            .collectList();
                    })
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());

                // Images come back ordered by ascending sort order.
                var getImages = Mono.justOrEmpty(detailRequest.includeImages())
                    .filter(Boolean::booleanValue)
                    .flatMap(included -> imageRepository.findByProductIdOrderBySortOrderAsc(id)
                        .collectList())
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());

                // A requested description that does not exist also becomes Optional.empty(), and
                // later null.
                var getContent = Mono.justOrEmpty(detailRequest.includeContent())
                    .filter(Boolean::booleanValue)
                    .flatMap(included -> descriptionRepository.findByProductId(id))
                    .map(Optional::of)
                    .defaultIfEmpty(Optional.empty());

                // Tags are always loaded, whatever the flags say.
                var getTags = productTagService.getTagsByProductId(id);

                // The four lookups run concurrently, and the results are combined once all of them
                // have emitted.
                return Mono.zip(getVariants, getImages, getContent, getTags)
                    .map(tuple -> {
                        var variants = tuple.getT1();
                        var images = tuple.getT2();
                        var description = tuple.getT3();
                        // Data that was skipped is passed as a null description and empty lists
                        // rather than being left out.
                        return ProductResponse.mapProduct(product,
                            description.orElse(null),
                            images.orElse(List.of()),
                            variants.orElse(List.of()),
                            tuple.getT4());
                    });
            });
    }

    /**
     * Boxed Booleans allow a missing flag to be null, which the detail lookup treats the same as
     * false.
     */
    record ProductDetailRequest(
        Boolean includeVariants,
        Boolean includeContent,
        Boolean includeImages
    ) {

        /**
         * Adds documentation only. The actual values are read by binding the request to this
         * record.
         */
        static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeVariants")
                .description("Whether to include product variant details.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeContent")
                .description("Whether to include product content.")
                .required(false)
                .implementation(Boolean.class));
            builder.parameter(parameterBuilder().in(ParameterIn.QUERY)
                .name("includeImages")
                .description("Whether to include product images.")
                .required(false)
                .implementation(Boolean.class));
        }
    }

    /**
     * Keeps the categories whose parentId equals categoryId, so a null categoryId selects
     * top-level categories and a given id selects its direct children. For example, categoryId 5
     * with children 12 and 9 gives options ordered by id as "9" then "12", under the key
     * subCategory.
     */
    private List<MpFilterOptionGroupResponse> buildFilterOptions(
        List<ProductCategoryResponse> categories,
        Long categoryId,
        List<ProductTagOptionResponse> tags
    ) {
        var groups = new ArrayList<MpFilterOptionGroupResponse>();
        var options = categories.stream()
            .filter(category -> Objects.equals(category.getParentId(), categoryId))
            .sorted(Comparator.comparing(ProductCategoryResponse::getId))
            .map(category -> MpFilterOptionGroupResponse.Option.builder()
                .label(category.getName())
                .value(String.valueOf(category.getId()))
                .build())
            .toList();

        // A level with no matching categories adds no group at all, rather than an empty one.
        if (!options.isEmpty()) {
            groups.add(MpFilterOptionGroupResponse.builder()
                .key(categoryId == null ? "category" : "subCategory")
                .label(categoryId == null ? "分类" : "子分类")
                .type("single")
                .options(options)
                .build());
        }

        // Tags form a multi-select group whose option values are slugs, matching the tag parameter
        // of the product list.
        if (tags != null && !tags.isEmpty()) {
            groups.add(MpFilterOptionGroupResponse.builder()
                .key("tag")
                .label("标签")
                .type("multiple")
                .options(tags.stream()
                    .map(tag -> MpFilterOptionGroupResponse.Option.builder()
                        .label(tag.name())
                        .value(tag.slug())
                        .build())
                    .toList())
                .build());
        }

        // The list may be empty when there are no matching categories and no tags.
        return groups;
    }
}
