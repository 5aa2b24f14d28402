/*
 * Exposes the admin console's order endpoints: listing, creating, previewing a subscription line,
 * reading, deleting, cancelling and marking orders as paid, plus their fulfillments, payment
 * sessions and timeline. Each route is registered with its OpenAPI metadata and hands the work to
 * one of the injected services: order, fulfillment, subscription fulfillment, payment session or
 * timeline. Handlers read the order id from the path, and where a JSON body is expected they
 * decode it and run the shared Validator first, so an invalid body fails with
 * RequestBodyValidationException before any service is called. Reads and creations answer 200 with
 * a body, mark-as-paid, cancel and fulfillment requests answer 202, and deletion answers 204. No
 * state is kept between requests; only the injected services are shared.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.convert.ConversionService;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.validation.DirectFieldBindingResult;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.AdminOrderCreateRequest;
import run.halo.app.ecommerce.model.AdminOrderQuery;
import run.halo.app.ecommerce.model.AdminOrderResponse;
import run.halo.app.ecommerce.model.AdminOrderTimelineResponse;
import run.halo.app.ecommerce.model.AdminSubscriptionLineResponse;
import run.halo.app.ecommerce.model.FulfillmentConsoleResponse;
import run.halo.app.ecommerce.model.FulfillmentReportRequest;
import run.halo.app.ecommerce.model.FulfillmentReportResponse;
import run.halo.app.ecommerce.model.FulfillmentRequest;
import run.halo.app.ecommerce.model.OrderTimelineNoteRequest;
import run.halo.app.ecommerce.model.PaymentSessionConsoleResponse;
import run.halo.app.ecommerce.service.AdminOrderService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderTimelineService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.service.SubscriptionFulfillmentService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Admin order management router.
 */
@Component
@AllArgsConstructor
class OrderConsoleRouter implements CustomEndpoint {

    /**
     * Groups every route here under one section of the generated API docs.
     * OrderExportConsoleRouter uses the same literal, so the export routes appear in the same
     * section.
     */
    private static final String TAG = "EcommerceOrderConsole";

    private final AdminOrderService adminOrderService;

    private final FulfillmentService fulfillmentService;

    private final SubscriptionFulfillmentService subscriptionFulfillmentService;

    private final PaymentSessionService paymentSessionService;

    private final OrderTimelineService orderTimelineService;

    /**
     * Converts the path id to Long in listOrderPaymentSessions and listOrderFulfillments, and
     * converts query strings to typed fields when pageOrders binds AdminOrderQuery.
     */
    private final ConversionService conversionService;

    /**
     * Functional handlers get no annotation-driven validation, so each body-reading handler calls
     * this explicitly and turns any errors into RequestBodyValidationException.
     */
    private final Validator validator;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Local concrete subclass of PageImpl that gives springdoc a concrete page type to
        // describe for the list response. Code never calls its constructor, which is why the
        // unused warning is suppressed.
        class AdminOrderPage extends PageImpl<AdminOrderResponse> {
            @SuppressWarnings("unused")
            public AdminOrderPage(List<AdminOrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        // Routes are tried in registration order, so the literal path
        // /orders/subscription-line-preview must stay ahead of /orders/{id}. Otherwise
        // "subscription-line-preview" would be captured as the id and Long.valueOf would throw.
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::pageOrders, builder -> {
                builder
                    .operationId("listOrders")
                    .tag(TAG)
                    .description("List all orders")
                    .response(responseBuilder().implementation(AdminOrderPage.class)
                    );
                // Documents the page, size and sort query parameters that pageOrders resolves
                // through PageableUtils.resolvePageable.
                PageableUtils.buildParameters(builder);
                // Documents the filter fields that pageOrders binds into AdminOrderQuery.
                AdminOrderQuery.buildParameters(builder);
            })
            .POST("/orders", this::createOrder, builder -> builder
                .operationId("createOrder")
                .tag(TAG)
                .description("Create an order by admin")
                .requestBody(requestBodyBuilder()
                    .implementation(AdminOrderCreateRequest.class)
                )
                .response(responseBuilder().implementation(AdminOrderResponse.class))
            )
            .GET("/orders/subscription-line-preview", this::previewSubscriptionLine,
                builder -> builder
                    .operationId("previewAdminSubscriptionLine")
                    .tag(TAG)
                    .description("Preview a subscription plan line for admin order creation: quantity range, payable unit price, trial eligibility and whether an active subscription would be changed instead")
                    .parameter(parameterBuilder().in(ParameterIn.QUERY)
                        .name("username")
                        .description("Buyer's username")
                        .required(true)
                        .implementation(String.class))
                    .parameter(parameterBuilder().in(ParameterIn.QUERY)
                        .name("productVariantId")
                        .description("Plan's price-carrying variant ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementation(AdminSubscriptionLineResponse.class))
            )
            .GET("/orders/{id}", this::getOrderDetails, builder -> builder
                .operationId("getOrderDetails")
                .tag(TAG)
                .description("Get order details by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementation(AdminOrderResponse.class)
                )
            )
            .DELETE("/orders/{id}", this::deleteOrder, builder -> builder
                .operationId("deleteOrder")
                .tag(TAG)
                .description("Delete an order by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .responseCode("204")
                )
            )
            .GET("/orders/{id}/fulfillments", this::listOrderFulfillments, builder -> builder
                .operationId("listOrderFulfillments")
                .tag(TAG)
                .description("List all fulfillments for an order")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementationArray(FulfillmentConsoleResponse.class)
                )
            )
            .GET("/orders/{id}/payment-sessions", this::listOrderPaymentSessions,
                builder -> builder
                    .operationId("listOrderPaymentSessions")
                    .tag(TAG)
                    .description("List all payment sessions for an order")
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(PaymentSessionConsoleResponse.class))
            )
            .GET("/orders/{id}/timeline", this::listOrderTimeline, builder -> builder
                .operationId("listOrderTimeline")
                .tag(TAG)
                .description("List timeline entries for an order")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder()
                    .implementationArray(AdminOrderTimelineResponse.class))
            )
            .POST("/orders/{id}/mark-as-paid", this::markOrderAsPaid, builder -> builder
                .operationId("markOrderAsPaid")
                .tag(TAG)
                .description("Mark order as paid by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
            )
            .POST("/orders/{id}/cancel", this::cancelOrder, builder -> builder
                .operationId("cancelOrder")
                .tag(TAG)
                .description("Cancel an order by ID")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
            )
            .POST("/orders/{id}/timeline/notes", this::addOrderTimelineNote, builder -> builder
                .operationId("addOrderTimelineNote")
                .tag(TAG)
                .description("Add an admin note to order timeline")
                .parameter(parameterBuilder().in(ParameterIn.PATH)
                    .name("id")
                    .description("Order ID")
                    .required(true)
                    .implementation(Long.class))
                .requestBody(requestBodyBuilder()
                    .implementation(OrderTimelineNoteRequest.class))
                .response(responseBuilder()
                    .implementation(AdminOrderTimelineResponse.class))
            )
            .POST("/orders/{id}/request-fulfillment", this::requestFulfillOrder,
                builder -> builder
                    .operationId("requestFulfillOrder")
                    .tag(TAG)
                    .description(
                        """
                            Request to fulfill order by ID. Operators need to select a fulfillment
                            method to fulfill the order. Subscription order lines are not accepted
                            here because they are reported as fulfilled by external systems.
                            """)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(FulfillmentRequest.class))
                    .response(responseBuilder()
                        .implementation(FulfillmentConsoleResponse.class))
            )
            .POST("/orders/{id}/fulfillment-reports", this::reportOrderFulfillment,
                builder -> builder
                    .operationId("reportFulfillment")
                    .tag(TAG)
                    .description(
                        """
                            Report subscription order lines of an order as fulfilled. External
                            systems call it after they have delivered the subscription order lines.
                            Reported order lines must be subscription order lines.
                            """)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(FulfillmentReportRequest.class))
                    .response(responseBuilder()
                        .implementation(FulfillmentReportResponse.class))
            )
            .POST("/orders/{id}/fulfillment-requests", this::requestOrderFulfillment,
                builder -> builder
                    .operationId("createFulfillmentRequest")
                    .tag(TAG)
                    .description(
                        """
                            Send a fulfillment request of an order to external systems again. It only
                            notifies external systems and does not change the fulfillment status of
                            the order.
                            """)
                    .parameter(parameterBuilder().in(ParameterIn.PATH)
                        .name("id")
                        .description("Order ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .responseCode("202")
                    )
            )
            .build();
    }

    private Mono<ServerResponse> listOrderPaymentSessions(ServerRequest serverRequest) {
        // Uses the ConversionService, where most handlers use Long.valueOf. A non-numeric id such
        // as "abc" fails either way: here with a conversion exception, elsewhere with
        // NumberFormatException.
        var orderId =
            conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        // The Flux is passed to the body unsubscribed, so the lookup runs only when the response
        // is written and its elements stream out as a JSON array.
        var paymentSessions = paymentSessionService.listByOrderId(orderId);
        return ServerResponse.ok()
            .body(paymentSessions, PaymentSessionConsoleResponse.class);
    }

    private Mono<ServerResponse> listOrderTimeline(ServerRequest serverRequest) {
        // Long.valueOf runs before any Mono is built, so a malformed id throws straight out of the
        // handler instead of travelling through the reactive chain.
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        return ServerResponse.ok()
            .body(orderTimelineService.listByOrderId(orderId),
                AdminOrderTimelineResponse.class);
    }

    private Mono<ServerResponse> addOrderTimelineNote(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // An empty request body emits nothing, so both the validation and the service call are
        // skipped and no note is added.
        return serverRequest.bodyToMono(OrderTimelineNoteRequest.class)
            .flatMap(noteRequest -> {
                // Validation runs before addAdminNote, so a note that breaks its constraints is
                // never stored.
                var errors = validator.validateObject(noteRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                // The timeline entry that addAdminNote emits becomes the 200 response body.
                return orderTimelineService.addAdminNote(orderId, noteRequest);
            })
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Same pattern as listOrderPaymentSessions: convert the id, then stream the service's Flux as
     * the response body.
     */
    private Mono<ServerResponse> listOrderFulfillments(ServerRequest serverRequest) {
        var orderId =
            conversionService.convert(serverRequest.pathVariable("id"), Long.class);
        var fulfillments = fulfillmentService.listByOrderId(orderId);
        return ServerResponse.ok()
            .body(fulfillments, FulfillmentConsoleResponse.class);
    }

    private Mono<ServerResponse> requestFulfillOrder(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // Validation is a separate step that passes the request through unchanged, so
        // createFulfillment is never reached when errors exist and no fulfillment is created.
        return serverRequest.bodyToMono(FulfillmentRequest.class)
            .flatMap(fulfillmentRequest -> {
                var errors = validator.validateObject(fulfillmentRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(fulfillmentRequest);
            })
            .flatMap(fulfillmentRequest -> fulfillmentService.createFulfillment(orderId,
                fulfillmentRequest))
            .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> reportOrderFulfillment(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // A missing body is replaced by a request with both fields null. It is therefore still
        // validated and reaches the service, where addOrderTimelineNote would instead end the
        // chain empty.
        return serverRequest.bodyToMono(FulfillmentReportRequest.class)
            .defaultIfEmpty(new FulfillmentReportRequest(null, null))
            .flatMap(reportRequest -> {
                var errors = validator.validateObject(reportRequest);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(reportRequest);
            })
            .flatMap(reportRequest -> subscriptionFulfillmentService.reportFulfillment(orderId,
                reportRequest))
            .flatMap(body -> ServerResponse.ok().bodyValue(body));
    }

    private Mono<ServerResponse> requestOrderFulfillment(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // then() discards whatever sendFulfillmentRequest emits. The 202 is built only after that
        // call completes, and an error from it replaces the 202.
        return subscriptionFulfillmentService.sendFulfillmentRequest(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> markOrderAsPaid(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // The 202 is sent only after markOrderAsPaid completes; any error it signals reaches the
        // client instead.
        return adminOrderService.markOrderAsPaid(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> cancelOrder(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // Same shape as markOrderAsPaid: wait for cancelOrder to complete, then answer 202 with no
        // body.
        return adminOrderService.cancelOrder(orderId)
            .then(ServerResponse.accepted().build());
    }

    private Mono<ServerResponse> deleteOrder(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // Answers 204 with no body, and only once deleteOrder has completed.
        return adminOrderService.deleteOrder(orderId)
            .then(ServerResponse.noContent().build());
    }

    private Mono<ServerResponse> getOrderDetails(ServerRequest serverRequest) {
        var orderId = Long.valueOf(serverRequest.pathVariable("id"));
        // The 200 response is built only when getOrderById emits an order; an empty result skips
        // the flatMap.
        return this.adminOrderService.getOrderById(orderId)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> pageOrders(ServerRequest serverRequest) {
        // Binds the request's query parameters into AdminOrderQuery. Installing the
        // ConversionService lets non-string fields be converted from their text values.
        return serverRequest.bind(AdminOrderQuery.class,
                binder -> binder.setConversionService(conversionService))
            .flatMap(query -> {
                // Builds the page request from the exchange with id descending as the sort handed
                // over. Under that sort an order with id 42 lists before one with id 41.
                var pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                return adminOrderService.pageOrders(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> createOrder(ServerRequest serverRequest) {
        // An empty body emits nothing, so neither validation nor createOrder runs.
        return serverRequest.bodyToMono(AdminOrderCreateRequest.class)
            .flatMap(request -> {
                // Validation happens before createOrder, so an invalid request creates no order
                // and surfaces as RequestBodyValidationException. The lines and the address are
                // validated too, and a field binding result can name their nested fields.
                var errors = new DirectFieldBindingResult(request, "request");
                validator.validate(request, errors);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return adminOrderService.createOrder(request);
            })
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    private Mono<ServerResponse> previewSubscriptionLine(ServerRequest serverRequest) {
        // Blank values are treated as absent: "?username=" or "?username=%20" both yield null, the
        // same as leaving the parameter out.
        var username = serverRequest.queryParam("username")
            .filter(StringUtils::hasText)
            .orElse(null);
        // Blank is treated as absent, "12" becomes 12L, and a non-numeric value such as "x" throws
        // NumberFormatException from the map step rather than the BadRequestException below.
        var productVariantId = serverRequest.queryParam("productVariantId")
            .filter(StringUtils::hasText)
            .map(Long::valueOf)
            .orElse(null);

        // Both parameters are required. The failure is returned as a Mono error carrying a message
        // key, no arguments and a default detail text, so previewSubscriptionLine is never called.
        if (username == null || productVariantId == null) {
            return Mono.error(new BadRequestException(
                "problemDetail.ecommerce.order.subscriptionLineRequired",
                null,
                "username and productVariantId are required to preview a subscription line"));
        }

        return adminOrderService.previewSubscriptionLine(username, productVariantId)
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    @Override
    public GroupVersion groupVersion() {
        // Places these routes under the console ecommerce API group, the same one
        // OrderExportConsoleRouter uses.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }
}
