/*
 * Serves the console HTTP routes for subscriptions: a paged list with optional filters, a detail
 * lookup, immediate cancellation, a customer's effective entitlements for one product, and the
 * change history of a subscription. endpoint() binds each path to a private handler and attaches
 * its OpenAPI metadata. Each handler parses path and query values, hands them to
 * SubscriptionQueryService or SubscriptionChangeService, and wraps the reactive result in a
 * response. The package-private methods ending in ForTest forward straight to four of the
 * handlers, so they can be called without going through routing.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.entity.Subscription;
import run.halo.app.ecommerce.model.SubscriptionChangeResponse;
import run.halo.app.ecommerce.model.SubscriptionResponse;
import run.halo.app.ecommerce.service.SubscriptionChangeService;
import run.halo.app.ecommerce.service.SubscriptionQueryService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;

/**
 * 管理端订阅列表 / 详情 / 取消 / 变更历史。
 *
 * <p>ListSubscriptions 支持 customerId/productId/status/keyword；
 * GetSubscription 返回订阅详情（含订阅项）；CancelSubscription 管理端立即取消；
 * GetCustomerEntitlements、ListSubscriptionChanges。
 */
@Controller
@RequiredArgsConstructor
class SubscriptionConsoleRouter implements CustomEndpoint {

    /**
     * Backs the list, detail and entitlement handlers.
     */
    private final SubscriptionQueryService subscriptionQueryService;

    /**
     * Backs the cancel and change-history handlers.
     */
    private final SubscriptionChangeService changeService;

    @Override
    public GroupVersion groupVersion() {
        // Every path registered in endpoint() is published under this group and version.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The builder callbacks only add documentation. Page and Map are declared as raw classes,
        // so the documented schema does not describe their contents.
        return SpringdocRouteBuilder.route()
            .GET("/subscriptions", this::listSubscriptions, builder -> builder
                .operationId("ListSubscriptions")
                .tag("Subscription")
                .description("订阅列表（支持 customerId/productId/status/keyword 过滤与分页）")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("customerId")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("productId")
                    .required(false)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("status")
                    .required(false)
                    .implementation(Subscription.Status.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("匹配订阅 id、客户姓名/邮箱、产品标题与计划名称")
                    .required(false)
                    .implementation(String.class))
                .response(responseBuilder().responseCode("200")
                    .implementation(Page.class)))
            .GET("/subscriptions/{id}", this::getSubscription, builder -> builder
                .operationId("GetSubscription")
                .tag("Subscription")
                .description("订阅详情（含订阅项）")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("200")
                    .implementation(SubscriptionResponse.class)))
            .POST("/subscriptions/{id}/cancel", this::cancel, builder -> builder
                .operationId("CancelSubscription")
                .tag("Subscription")
                .description("运营立即取消订阅")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("id")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("204")))
            .GET("/customers/{customerId}/entitlements", this::getCustomerEntitlements, builder -> builder
                .operationId("GetCustomerEntitlements")
                .tag("Subscription")
                .description("接入方查询客户在指定产品线的有效权益契约")
                .parameter(parameterBuilder()
                    .in(ParameterIn.PATH)
                    .name("customerId")
                    .required(true)
                    .implementation(Long.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("productId")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("200")
                    .implementation(Map.class)))
            .GET("/subscription-changes", this::listChanges, builder -> builder
                .operationId("ListSubscriptionChanges")
                .tag("Subscription")
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("subscriptionId")
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().responseCode("200")
                    .implementationArray(SubscriptionChangeResponse.class)))
            .build();
    }

    private Mono<ServerResponse> listSubscriptions(ServerRequest request) {
        // A missing parameter becomes null and is passed on as-is. A non-numeric value such as
        // "abc" makes Long.valueOf throw NumberFormatException while the handler is being built,
        // before any Mono exists.
        var customerId = request.queryParam("customerId").map(Long::valueOf).orElse(null);
        var productId = request.queryParam("productId").map(Long::valueOf).orElse(null);
        // Enum valueOf needs the exact constant name and is case-sensitive. An unknown name throws
        // IllegalArgumentException.
        var status = request.queryParam("status").map(Subscription.Status::valueOf).orElse(null);
        // A blank value such as "  " is turned into null, the same as leaving the parameter out.
        var keyword = request.queryParam("keyword")
            .filter(StringUtils::hasText)
            .orElse(null);
        // Paging is read from the exchange. Id descending is passed as the sort argument, so it
        // tends to put the highest ids first.
        var pageable = PageableUtils.resolvePageable(request.exchange(),
            Sort.by("id").descending());
        return subscriptionQueryService.list(customerId, productId, status, keyword, pageable)
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    /**
     * Test entry point; it has no route of its own.
     */
    Mono<ServerResponse> listSubscriptionsForTest(ServerRequest request) {
        return listSubscriptions(request);
    }

    private Mono<ServerResponse> getSubscription(ServerRequest request) {
        var id = Long.valueOf(request.pathVariable("id"));
        // If get completes empty, flatMap never runs and the handler's Mono completes empty
        // without building a response.
        return subscriptionQueryService.get(id)
            .flatMap(subscription -> ServerResponse.ok().bodyValue(subscription));
    }

    Mono<ServerResponse> cancelForTest(ServerRequest request) {
        return cancel(request);
    }

    private Mono<ServerResponse> cancel(ServerRequest request) {
        var id = Long.valueOf(request.pathVariable("id"));
        // then() waits for the cancellation to complete and drops its value before answering 204
        // with no body. An error from cancelImmediate propagates instead of the 204.
        return changeService.cancelImmediate(id)
            .then(ServerResponse.noContent().build());
    }

    Mono<ServerResponse> getCustomerEntitlementsForTest(ServerRequest request) {
        return getCustomerEntitlements(request);
    }

    private Mono<ServerResponse> getCustomerEntitlements(ServerRequest request) {
        Long customerId = Long.valueOf(request.pathVariable("customerId"));
        // productId is required. When it is absent, orElseThrow throws NoSuchElementException
        // before the service is called.
        Long productId = Long.valueOf(request.queryParam("productId").orElseThrow());
        // The body echoes the inputs. For example, customer 7 and product 3 give
        // {"customerId":7,"productId":3,"entitlements":...}.
        return subscriptionQueryService.getEffectiveEntitlements(customerId, productId)
            .flatMap(entitlements -> ServerResponse.ok()
                .bodyValue(java.util.Map.of(
                    "customerId", customerId,
                    "productId", productId,
                    "entitlements", entitlements
                )));
    }

    Mono<ServerResponse> listChangesForTest(ServerRequest request) {
        return listChanges(request);
    }

    private Mono<ServerResponse> listChanges(ServerRequest request) {
        // A missing subscriptionId throws NoSuchElementException before any lookup.
        Long subscriptionId = Long.valueOf(request.queryParam("subscriptionId").orElseThrow());
        // The publisher of change records is handed to the response as its body, so items are
        // written as they are emitted and not collected here first.
        return ServerResponse.ok()
            .body(changeService.listChanges(subscriptionId), SubscriptionChangeResponse.class);
    }
}
