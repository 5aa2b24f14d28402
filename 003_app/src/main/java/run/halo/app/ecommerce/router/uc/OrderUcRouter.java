/*
 * Serves the signed-in customer's own orders in the user-center API: listing, detail,
 * fulfillments, payment sessions, available payment methods, payment initiation, confirming
 * receipt, cancelling and reordering. endpoint() pairs each path with a private handler and an
 * OpenAPI description. Every handler first turns the current username into a customer id, through
 * currentCustomerId or the same chain written inline. It then passes that id, together with the
 * orderCode path variable, to one service call. Bound query objects and request bodies go through
 * the shared Validator before any customer or service work starts.
 */
package run.halo.app.ecommerce.router.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.FulfillmentUcResponse;
import run.halo.app.ecommerce.model.OrderReorderResponse;
import run.halo.app.ecommerce.model.OrderResponse;
import run.halo.app.ecommerce.model.PaymentInitiateRequest;
import run.halo.app.ecommerce.model.PaymentInitiateResponse;
import run.halo.app.ecommerce.model.PaymentMethodPublicResponse;
import run.halo.app.ecommerce.model.PaymentSessionUcResponse;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.service.DiscountService;
import run.halo.app.ecommerce.service.FulfillmentService;
import run.halo.app.ecommerce.service.OrderReorderService;
import run.halo.app.ecommerce.service.OrderService;
import run.halo.app.ecommerce.service.PaymentMethodService;
import run.halo.app.ecommerce.service.PaymentService;
import run.halo.app.ecommerce.service.PaymentSessionService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.SecurityUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Custom endpoint for user center.
 */
@Component
@RequiredArgsConstructor
class OrderUcRouter implements CustomEndpoint {
    /**
     * One tag groups every operation declared here in the generated API docs.
     */
    private static final String TAG = "EcommerceOrderUc";

    private final OrderService orderService;
    private final OrderReorderService orderReorderService;
    private final PaymentService paymentService;
    private final FulfillmentService fulfillmentService;
    private final PaymentMethodService paymentMethodService;
    private final PaymentSessionService paymentSessionService;
    private final CustomerService customerService;
    private final DiscountService discountService;
    /**
     * Shared bean validator that getMyOrders and initiatePayment apply to bound objects; any
     * reported error rejects the request.
     */
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        // ProductUcRouter and ProductVariantUcRouter use the same group version string, so all
        // three routers publish into one API group.
        return GroupVersion.parseAPIVersion("uc.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A concrete local subclass lets the documented response name a class whose element type
        // is OrderResponse. A class literal of the generic Page type cannot carry that element
        // type.
        class OrderPage extends PageImpl<OrderResponse> {
            public OrderPage(List<OrderResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }

        // The builder lambdas only shape the OpenAPI description. Request handling depends solely
        // on the HTTP method, the path and the handler reference.
        return SpringdocRouteBuilder.route()
            .GET("/orders", this::getMyOrders, builder -> {
                builder.operationId("getMyOrders")
                    .tag(TAG)
                    .description("Fetch paginated orders for the authenticated user.")
                    .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                        .implementation(OrderPage.class));

                // These two calls add the paging and filter query parameters to the docs. The
                // values themselves are read inside getMyOrders, not here.
                PageableUtils.buildParameters(builder);
                OrderService.OrderUcQuery.buildParameters(builder);
            })
            .GET("/orders/{orderCode}", this::getOrderByCode, builder -> builder
                .operationId("getEcommerceOrderByCode")
                .description("Fetch order details by order code for the authenticated user.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .in(ParameterIn.PATH)
                    .description("The unique code of the order.")
                    .required(true)
                    .implementation(String.class))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementation(OrderResponse.class))
            )
            .GET("/orders/{orderCode}/fulfillments", this::getOrderFulfillments, builder -> builder
                .operationId("getMyOrderFulfillments")
                .description("Fetch fulfillments for a specific order.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("orderCode")
                    .in(ParameterIn.PATH)
                    .description("The unique code of the order.")
                    .required(true)
                    .implementation(String.class))
                .response(org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder()
                    .implementationArray(FulfillmentUcResponse.class)))
            .GET("/orders/{orderCode}/payment-sessions", this::getOrderPaymentSessions,
                builder -> builder.operationId("getMyOrderPaymentSessions")
                    .tag(TAG)
                    .description(
                        "Get payment sessions for a specific order. Only successful sessions are returned.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementationArray(PaymentSessionUcResponse.class)
                    )
            )
            .GET("/orders/{orderCode}/payment-methods", this::getAvailablePaymentMethods,
                builder -> builder.operationId("getAvailablePaymentMethods")
                    .tag(TAG)
                    .description("Get available payment methods for a specific order.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementationArray(PaymentMethodPublicResponse.class)
                    )
            )
            .POST("/orders/{orderCode}/initiate-payment", this::initiatePayment,
                builder -> builder.operationId("initiateOrderPayment")
                    .tag(TAG)
                    .description("Initiate payment for a specific order.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .requestBody(requestBodyBuilder()
                        .implementation(PaymentInitiateRequest.class)
                    )
                    .response(responseBuilder()
                        .implementation(PaymentInitiateResponse.class)
                    )
            )
            .POST("/orders/{orderCode}/mark-as-received", this::markOrderAsReceived,
                builder -> builder.operationId("markMyOrderAsReceived")
                    .tag(TAG)
                    .description("Mark a specific order as received by the customer.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .description("The unique code of the order.")
                        .in(ParameterIn.PATH)
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.NO_CONTENT.value()))))
            .POST("/orders/{orderCode}/cancel", this::cancelOrder,
                builder -> builder.operationId("cancelMyOrder")
                    .tag(TAG)
                    .description("Cancel a specific order by the authenticated user.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .responseCode(String.valueOf(HttpStatus.ACCEPTED.value()))))
            .POST("/orders/{orderCode}/reorder", this::reorder,
                builder -> builder.operationId("reorderMyOrder")
                    .tag(TAG)
                    .description("Add the purchasable items of an order to the authenticated user's cart.")
                    .parameter(parameterBuilder()
                        .name("orderCode")
                        .in(ParameterIn.PATH)
                        .description("The unique code of the order.")
                        .required(true)
                        .implementation(String.class))
                    .response(responseBuilder()
                        .implementation(OrderReorderResponse.class)))
            .build();
    }

    /**
     * then() ignores whatever the service emits and waits only for completion before building the
     * 204. An error from the customer lookup or the service propagates instead of the empty
     * response.
     */
    private Mono<ServerResponse> markOrderAsReceived(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.markOrderAsReceived(customerId, orderCode))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Same shape as markOrderAsReceived, but the reply is 202 Accepted. The service's result is
     * discarded.
     */
    private Mono<ServerResponse> cancelOrder(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.cancelOrder(customerId, orderCode))
            .then(ServerResponse.accepted().build());
    }

    /**
     * The OrderReorderResponse produced by the service becomes a 200 JSON body.
     */
    private Mono<ServerResponse> reorder(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderReorderService.reorder(customerId, orderCode))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * The session stream is only assembled here. The customer lookup and the query run when the
     * body is subscribed during writing. Note that this service takes orderCode before customerId,
     * the reverse of the OrderService calls.
     */
    private Mono<ServerResponse> getOrderPaymentSessions(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var paymentSessions = currentCustomerId()
            .flatMapMany(customerId -> paymentSessionService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok()
            .body(paymentSessions, PaymentSessionUcResponse.class);
    }

    /**
     * Mirrors getOrderPaymentSessions, using the same orderCode-then-customerId argument order for
     * the fulfillment service.
     */
    private Mono<ServerResponse> getOrderFulfillments(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var fulfillments = currentCustomerId()
            .flatMapMany(customerId -> fulfillmentService.listByOrderCode(orderCode, customerId));
        return ServerResponse.ok().body(fulfillments, FulfillmentUcResponse.class);
    }

    /**
     * The exchange is passed through to the service together with the customer id and order code,
     * in that order. The resulting methods are streamed as the 200 body.
     */
    private Mono<ServerResponse> getAvailablePaymentMethods(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        var availablePaymentMethods = currentCustomerId()
            .flatMapMany(customerId -> paymentMethodService.listAvailable(customerId,
                orderCode, serverRequest.exchange()));
        return ServerResponse.ok().body(availablePaymentMethods, PaymentMethodPublicResponse.class);
    }

    /**
     * The body is decoded and validated before any customer resolution or payment work. If the
     * body is empty, bodyToMono emits nothing and none of the later steps run. The customer chain
     * is written inline rather than through currentCustomerId, but it produces the same id.
     */
    private Mono<ServerResponse> initiatePayment(ServerRequest serverRequest) {
        var orderCode = serverRequest.pathVariable("orderCode");
        return serverRequest.bodyToMono(PaymentInitiateRequest.class)
            .flatMap(body -> {
                // validateObject gathers every violation into one Errors object. A single failure
                // turns the whole request into a RequestBodyValidationException.
                var errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(request -> SecurityUtils.currentUsername()
                .flatMap(customerService::ensureCustomerByUserId)
                .flatMap(customer -> paymentService.initiatePayment(orderCode, customer.getId(),
                    request, serverRequest.exchange()))
            )
            .flatMap(response -> ServerResponse.ok().bodyValue(response));
    }

    /**
     * Paging values come from the exchange's query string. A descending sort on id is handed to
     * PageableUtils as the sort to use.
     */
    private Mono<ServerResponse> getMyOrders(ServerRequest serverRequest) {
        var pageable = PageableUtils.resolvePageable(
            serverRequest.exchange(), Sort.by("id").descending()
        );

        // bind fills OrderUcQuery from the request's query parameters. Validation failures are
        // still reported as RequestBodyValidationException, even though the data did not come from
        // a body.
        var getOrderPage = serverRequest.bind(OrderService.OrderUcQuery.class)
            .flatMap(query -> {
                var errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> currentCustomerId()
                .flatMap(customerId -> orderService.pageOrdersByCustomerId(customerId, query,
                    pageable))
            );

        // The anonymous ParameterizedTypeReference subclass keeps the full Page<OrderResponse>
        // type for the body encoder, which a plain class argument would lose.
        return ServerResponse.ok()
            .body(getOrderPage, new ParameterizedTypeReference<Page<OrderResponse>>() {
            });
    }

    /**
     * The service receives customerId first and orderCode second. Its OrderResponse is written as
     * a 200 JSON body.
     */
    private Mono<ServerResponse> getOrderByCode(ServerRequest request) {
        var orderCode = request.pathVariable("orderCode");
        return currentCustomerId()
            .flatMap(customerId -> orderService.getOrderByCode(customerId, orderCode))
            .flatMap(response -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(response));
    }

    /**
     * Shared first step of most handlers. It takes the current username, resolves it to a Customer
     * through ensureCustomerByUserId and keeps only the id. If no username is emitted, the result
     * is empty and the downstream service call never runs.
     */
    private Mono<Long> currentCustomerId() {
        return SecurityUtils.currentUsername()
            .flatMap(customerService::ensureCustomerByUserId)
            .map(Customer::getId);
    }
}
