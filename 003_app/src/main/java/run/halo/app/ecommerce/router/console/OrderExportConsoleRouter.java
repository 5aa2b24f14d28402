/*
 * Serves order export in the admin console under the same API group and doc tag as the order
 * routes. One route returns the options from OrderExportService; the other takes an
 * OrderExportRequest body and streams back an XLSX workbook as a download. The export handler
 * resolves the request locale, falling back to English, and passes it with the body to the
 * service. It then wraps the returned byte array with the spreadsheet content type, an attachment
 * disposition, a no-store cache header and an explicit length.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import java.util.Locale;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.OrderExportOptions;
import run.halo.app.ecommerce.model.OrderExportRequest;
import run.halo.app.ecommerce.service.impl.OrderExportService;
import run.halo.app.extension.GroupVersion;

/**
 * Order export API.
 */
@Component
@AllArgsConstructor
class OrderExportConsoleRouter implements CustomEndpoint {

    /**
     * The same MIME string is used in the OpenAPI description and as the response Content-Type, so
     * the docs match what is sent.
     */
    private static final String XLSX =
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

    private final OrderExportService service;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The options handler ignores the request and calls service.options() afresh on every
        // call, returning its value as JSON.
        return SpringdocRouteBuilder.route()
            .GET("/order-export-options",
                request -> ServerResponse.ok().bodyValue(service.options()),
                builder -> builder.operationId("getOrderExportOptions")
                    .tag("EcommerceOrderConsole")
                    .response(responseBuilder().implementation(OrderExportOptions.class)))
            .POST("/order-exports", this::export, builder -> builder
                .operationId("exportOrders")
                .tag("EcommerceOrderConsole")
                .description("Export one row per order as XLSX. Requires order-exports create "
                    + "permission.")
                .requestBody(requestBodyBuilder().implementation(OrderExportRequest.class)
                    .required(true))
                .response(responseBuilder()
                    .responseCode("200")
                    .content(org.springdoc.core.fn.builders.content.Builder.contentBuilder()
                        .mediaType(XLSX)
                        .schema(org.springdoc.core.fn.builders.schema.Builder.schemaBuilder()
                            .type("string")
                            .format("binary")))))
            .build();
    }

    private Mono<ServerResponse> export(ServerRequest request) {
        // getLocale() can be null when no locale was resolved from the request; the export call
        // substitutes Locale.ENGLISH in that case.
        var locale = request.exchange().getLocaleContext().getLocale();
        // A missing body becomes a BadRequestException, so the export service is never called
        // without a request.
        return request.bodyToMono(OrderExportRequest.class)
            .switchIfEmpty(Mono.error(new BadRequestException("Export request is required")))
            .flatMap(body -> service.export(body, locale == null ? Locale.ENGLISH : locale))
            .flatMap(bytes -> ServerResponse.ok()
                .contentType(MediaType.parseMediaType(XLSX))
                .header(HttpHeaders.CONTENT_DISPOSITION,
                    "attachment; filename=orders.xlsx")
                .header(HttpHeaders.CACHE_CONTROL, "no-store")
                .contentLength(bytes.length)
                .bodyValue(bytes));
    }

    @Override
    public GroupVersion groupVersion() {
        // Shares the console ecommerce group version with OrderConsoleRouter, so both sets of
        // routes are served under the same API group.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }
}
