/*
 * Contract for the admin console's product queries: paged search by a filter record and single
 * lookup by id. The nested query record also documents its own query parameters for springdoc.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductResponse;

public interface ProductConsoleService {

    Mono<Page<ProductResponse>> query(ProductConsoleQuery query, Pageable pageable);

    Mono<ProductResponse> getById(Long productId);

    /**
     * Every filter is optional; keyword is limited to 100 characters and the list elements must
     * not be null. tagIds are matched with any-of logic, as the parameter docs state.
     */
    record ProductConsoleQuery(@Nullable @Size(max = 100) String keyword,
                               @Nullable Long categoryId,
                               @Nullable List<Product.@NotNull ProductStatus> statuses,
                               @Nullable List<Product.@NotNull ProductType> types,
                               @Nullable List<@NotNull Long> tagIds) {

        /**
         * Adds one optional query parameter to the given operation builder for each record
         * component, with the same names, so the docs describe the filters the record carries.
         */
        public static void buildParameters(Builder builder) {
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("The search keyword")
                    .required(false)
                    .implementation(String.class)
                )
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("categoryId")
                    .description("The category id")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("statuses")
                    .description("The product statuses")
                    .required(false)
                    .implementationArray(Product.ProductStatus.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("types")
                    .description("The product types")
                    .required(false)
                    .implementationArray(Product.ProductType.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("tagIds")
                    .description("The product tag IDs. Products matching any tag are returned.")
                    .required(false)
                    .implementationArray(Long.class));
        }
    }
}
