/*
 * Reads the paging query parameters: `page` (1-based, default 1), `size` (default 20) and repeated
 * `sort` items such as "id,desc".
 */
package run.halo.app.ecommerce.util;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.util.MultiValueMap;
import org.springframework.web.server.ServerWebExchange;

import run.halo.app.infra.utils.SortUtils;

/**
 * resolvePageable turns a request's query string into a Spring Data Pageable, and buildParameters
 * documents the same three parameters on a springdoc operation, so the API description matches
 * what is parsed. Malformed numbers never fail the request; parseInt turns them into defaults.
 */
public final class PageableUtils {

    private static final int DEFAULT_SIZE = 20;

    private PageableUtils() {
    }

    public static Pageable resolvePageable(ServerWebExchange exchange) {
        return resolvePageable(exchange, Sort.unsorted());
    }

    /**
     * The default sort applies when the request gives no sort. A page or size that is not a
     * positive number falls back to its default.
     */
    public static Pageable resolvePageable(ServerWebExchange exchange, Sort defaultSort) {
        MultiValueMap<String, String> params = exchange.getRequest().getQueryParams();
        // Zero, negative or unparsable pages all become page 1.
        int page = Math.max(parseInt(params.getFirst("page"), 1), 1);
        int size = parseInt(params.getFirst("size"), DEFAULT_SIZE);
        // get returns null when no sort parameter is present, hence the null check before the
        // empty check.
        var sortParams = params.get("sort");
        Sort sort = sortParams == null || sortParams.isEmpty()
            ? defaultSort : SortUtils.resolve(sortParams);
        // The 1-based page is shifted to Spring's 0-based index; for example page=3&size=0 gives
        // PageRequest.of(2, 20, sort).
        return PageRequest.of(page - 1, size < 1 ? DEFAULT_SIZE : size, sort);
    }

    /**
     * Adds the page, size and sort query parameters to an operation's documentation; it does not
     * affect parsing.
     */
    public static void buildParameters(Builder builder) {
        builder.parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("page")
                .description("Page number, starting at 1.")
                .required(false)
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("size")
                .description("Page size, 20 by default.")
                .required(false)
                .implementation(Integer.class))
            .parameter(parameterBuilder()
                .in(ParameterIn.QUERY)
                .name("sort")
                .description("Sort items such as \"id,desc\"; repeat for more.")
                .required(false)
                .implementationArray(String.class));
    }

    /**
     * Surrounding spaces are trimmed, so " 5 " gives 5; a value outside the int range, such as
     * "99999999999", throws NumberFormatException and yields the default.
     */
    private static int parseInt(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
