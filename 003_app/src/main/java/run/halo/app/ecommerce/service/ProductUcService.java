/*
 * Contract for the storefront (user-center) product queries: paged search, product detail, and
 * related-product suggestions for a product. The nested query record carries the optional search
 * filters, can be built through a Lombok builder, and documents its own query parameters for
 * springdoc. By the documentation, a category filter also covers descendant categories, the price
 * bounds are inclusive and match products whose price range overlaps them, and tag slugs use
 * any-of logic.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.Positive;

import java.math.BigDecimal;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;

public interface ProductUcService {

    Mono<Page<ProductResponse>> query(ProductUcQuery query, Pageable pageable);

    /**
     * Takes an already loaded Product rather than an id and returns its detailed response.
     */
    Mono<ProductResponse> getDetail(Product product);

    /**
     * Get related/recommended products for a specific product.
     *
     * @param product product
     * @return related products
     */
    Mono<List<ProductResponse>> getRelatedProducts(Product product, boolean fallbackEnabled);

    /**
     * Every filter is nullable; categoryId must be positive when present, and minPrice and
     * maxPrice may each be given without the other.
     */
    @lombok.Builder
    record ProductUcQuery(@Nullable String keyword,
                          @Nullable @Positive Long categoryId,
                          @Nullable BigDecimal minPrice,
                          @Nullable BigDecimal maxPrice,
                          @Nullable List<String> tagSlugs) {

        /**
         * Documents the filters as optional query parameters. The tag slugs are documented under
         * the repeatable name tag rather than tagSlugs, for example ?tag=a&tag=b, and keyword
         * searches titles only.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword, only supports product title search")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description(
                        "The category ID. Descendant categories will be included in the search.")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("minPrice")
                    .description("Minimum price filter (inclusive). Filters products whose "
                        + "price range overlaps with the given range.")
                    .required(false)
                    .implementation(BigDecimal.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("maxPrice")
                    .description("Maximum price filter (inclusive). Filters products whose "
                        + "price range overlaps with the given range.")
                    .required(false)
                    .implementation(BigDecimal.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("tag")
                    .description("Tag slugs. Products matching any tag are returned. "
                        + "Repeat the parameter for multiple tags.")
                    .required(false)
                    .implementationArray(String.class));
        }
    }
}
