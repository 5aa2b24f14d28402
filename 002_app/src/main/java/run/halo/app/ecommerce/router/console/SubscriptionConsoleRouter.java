/*
 * Serves the console HTTP API for subscriptions: filtered paged listing, per-status counts, one
 * subscription by id, an immediate cancel, a customer's effective entitlements for a product and a
 * subscription's change history. endpoint() builds a functional router with springdoc OpenAPI
 * metadata and binds each route to a private handler. Each handler parses path and query strings
 * into typed values, then delegates to SubscriptionQueryService for reads or
 * SubscriptionChangeService for cancel and history, and wraps the result in a ServerResponse. The
 * handlers keep no state of their own, and the methods ending in ForTest call those same handlers
 * directly.
 */
package run.halo.app.ecommerce.router.console;

import static io.swagger.v3.oas.annotations.enums.ParameterIn.PATH;
import static io.swagger.v3.oas.annotations.enums.ParameterIn.QUERY;
import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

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
import run.halo.app.ecommerce.model.SubscriptionStatsResponse;
import run.halo.app.ecommerce.service.SubscriptionChangeService;
import run.halo.app.ecommerce.service.SubscriptionQueryService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;

/**
 * 管理端订阅列表 / 统计 / 详情 / 取消 / 变更历史。
 *
 * <p>ListSubscriptions 支持 customerId/productId/status/keyword；GetSubscriptionStats 返回各状态数量；
 * GetSubscription 返回订阅详情（含订阅项）；CancelSubscription 管理端立即取消；
 * GetCustomerEntitlements、ListSubscriptionChanges。
 */
@Controller
@RequiredArgsConstructor
class SubscriptionConsoleRouter implements CustomEndpoint {

    /**
     * Serves every read route: list, stats, single subscription and entitlements.
     */
    private final SubscriptionQueryService subscriptionQueryService;
    /**
     * Used only by the cancel route and the change-history route.
     */
    private final SubscriptionChangeService changeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Routes are tried in registration order, so /subscriptions/stats must stay ahead of
        // /subscriptions/{id}; otherwise "stats" would match {id} and Long.valueOf would throw on
        // it. The builder lambdas only feed springdoc's OpenAPI description, and the required
        // flags there enforce nothing, so each handler parses and checks its own inputs.
        return SpringdocRouteBuilder.route()
                .GET("/subscriptions", this::listSubscriptions,
                        builder -> builder.operationId("ListSubscriptions")
                                .tag("Subscription")
                                .description("订阅列表（支持 customerId/productId/status/keyword 过滤与分页）")
                                .parameter(parameterBuilder().in(QUERY).name("customerId").required(false)
                                        .implementation(Long.class))
                                .parameter(parameterBuilder().in(QUERY).name("productId").required(false)
                                        .implementation(Long.class))
                                .parameter(parameterBuilder().in(QUERY).name("status").required(false)
                                        .implementation(Subscription.Status.class))
                                .parameter(parameterBuilder().in(QUERY).name("keyword")
                                        .description("匹配订阅 id、客户姓名/邮箱、产品标题与计划名称")
                                        .required(false)
                                        .implementation(String.class))
                                .response(responseBuilder()
                                        .responseCode("200")
                                        .implementation(Page.class)))
                .GET("/subscriptions/stats", this::getStats,
                        builder -> builder.operationId("GetSubscriptionStats")
                                .tag("Subscription")
                                .description("订阅各状态数量（忽略状态过滤，其余过滤条件生效）")
                                .parameter(parameterBuilder().in(QUERY).name("productId").required(false)
                                        .implementation(Long.class))
                                .parameter(parameterBuilder().in(QUERY).name("keyword")
                                        .description("匹配订阅 id、客户姓名/邮箱、产品标题与计划名称")
                                        .required(false)
                                        .implementation(String.class))
                                .response(responseBuilder()
                                        .responseCode("200")
                                        .implementation(SubscriptionStatsResponse.class)))
                .GET("/subscriptions/{id}", this::getSubscription,
                        builder -> builder.operationId("GetSubscription")
                                .tag("Subscription")
                                .description("订阅详情（含订阅项）")
                                .parameter(parameterBuilder().in(PATH).name("id").required(true)
                                        .implementation(Long.class))
                                .response(responseBuilder()
                                        .responseCode("200")
                                        .implementation(SubscriptionResponse.class)))
                .POST("/subscriptions/{id}/cancel", this::cancel,
                        builder -> builder.operationId("CancelSubscription")
                                .tag("Subscription")
                                .description("运营立即取消订阅")
                                .parameter(parameterBuilder().in(PATH).name("id").required(true)
                                        .implementation(Long.class))
                                .response(responseBuilder()
                                        .responseCode("204")))
                .GET("/customers/{customerId}/entitlements", this::getCustomerEntitlements,
                        builder -> builder.operationId("GetCustomerEntitlements")
                                .tag("Subscription")
                                .description("接入方查询客户在指定产品线的有效权益契约")
                                .parameter(parameterBuilder().in(PATH).name("customerId").required(true)
                                        .implementation(Long.class))
                                .parameter(parameterBuilder().in(QUERY).name("productId").required(true)
                                        .implementation(Long.class))
                                .response(responseBuilder()
                                        .responseCode("200")
                                        .implementation(Map.class)))
                .GET("/subscription-changes", this::listChanges,
                        builder -> builder.operationId("ListSubscriptionChanges")
                                .tag("Subscription")
                                .parameter(parameterBuilder().in(QUERY).name("subscriptionId").required(true)
                                        .implementation(Long.class))
                                .response(responseBuilder()
                                        .responseCode("200")
                                        .implementationArray(SubscriptionChangeResponse.class)))
                .build();
    }

    @Override
    public GroupVersion groupVersion() {
        // Built from a constant group/version string on each call, so every call yields the same
        // group and version.
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    private Mono<ServerResponse> listSubscriptions(ServerRequest request) {
        // An absent parameter becomes null, meaning no filter; a non-numeric value makes
        // Long.valueOf throw NumberFormatException while the handler runs, before any Mono is
        // returned.
        var customerId = request.queryParam("customerId").map(Long::valueOf).orElse(null);
        var productId = request.queryParam("productId").map(Long::valueOf).orElse(null);
        // Status.valueOf receives the raw query text, so a value it does not accept throws here
        // rather than being ignored.
        var status = request.queryParam("status").map(Subscription.Status::valueOf).orElse(null);
        // StringUtils.hasText rejects empty and whitespace-only text, so a keyword of only spaces
        // reaches the service as null, the same as no keyword.
        var keyword = request.queryParam("keyword").filter(StringUtils::hasText).orElse(null);
        // PageableUtils.resolvePageable derives the page request from the exchange and is given
        // id-descending order as its sort argument.
        var pageable = PageableUtils.resolvePageable(request.exchange(), Sort.by("id").descending());
        // Because of Mono.flatMap, an empty result from the service produces no ServerResponse at
        // all, only an empty completion.
        return subscriptionQueryService.list(customerId, productId, status, keyword, pageable)
                .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    /**
     * Package-private delegate, so code in the same package can call the private handler without
     * going through routing; it adds no behaviour.
     */
    Mono<ServerResponse> listSubscriptionsForTest(ServerRequest request) {
        return listSubscriptions(request);
    }

    Mono<ServerResponse> getStatsForTest(ServerRequest request) {
        return getStats(request);
    }

    /**
     * Reads only productId and keyword; customerId and status, if sent, are ignored, so status
     * never narrows the counts from this route.
     */
    private Mono<ServerResponse> getStats(ServerRequest request) {
        var productId = request.queryParam("productId").map(Long::valueOf).orElse(null);
        var keyword = request.queryParam("keyword").filter(StringUtils::hasText).orElse(null);
        return subscriptionQueryService.getStats(productId, keyword)
                .flatMap(stats -> ServerResponse.ok().bodyValue(stats));
    }

    private Mono<ServerResponse> getSubscription(ServerRequest request) {
        // The route matches only when {id} is present, so pathVariable always finds it; only a
        // non-numeric id fails, with NumberFormatException.
        var id = Long.valueOf(request.pathVariable("id"));
        // If get completes empty, flatMap never runs and no 200 is built.
        return subscriptionQueryService.get(id)
                .flatMap(subscription -> ServerResponse.ok().bodyValue(subscription));
    }

    Mono<ServerResponse> cancelForTest(ServerRequest request) {
        return cancel(request);
    }

    private Mono<ServerResponse> cancel(ServerRequest request) {
        var id = Long.valueOf(request.pathVariable("id"));
        // then waits for cancelImmediate to complete and discards its value; the 204 is emitted
        // only after success, and an error from the cancel propagates in its place.
        return changeService.cancelImmediate(id)
                .then(ServerResponse.noContent().build());
    }

    Mono<ServerResponse> getCustomerEntitlementsForTest(ServerRequest request) {
        return getCustomerEntitlements(request);
    }

    private Mono<ServerResponse> getCustomerEntitlements(ServerRequest request) {
        var customerId = Long.valueOf(request.pathVariable("customerId"));
        // productId is mandatory here: an absent parameter makes orElseThrow throw
        // NoSuchElementException, and a non-numeric one throws NumberFormatException.
        var productId = Long.valueOf(request.queryParam("productId").orElseThrow());
        // The service's map is wrapped together with the two parsed ids, e.g. customerId 7 and
        // productId 3 give {customerId: 7, productId: 3, entitlements: ...}; Map.of has no fixed
        // iteration order, so the key order in the serialized body may vary.
        return subscriptionQueryService.getEffectiveEntitlements(customerId, productId)
                .flatMap(entitlements -> ServerResponse.ok().bodyValue(Map.of(
                        "customerId", customerId,
                        "productId", productId,
                        "entitlements", entitlements)));
    }

    Mono<ServerResponse> listChangesForTest(ServerRequest request) {
        return listChanges(request);
    }

    private Mono<ServerResponse> listChanges(ServerRequest request) {
        // subscriptionId is required; when it is missing, orElseThrow throws
        // NoSuchElementException.
        var subscriptionId = Long.valueOf(request.queryParam("subscriptionId").orElseThrow());
        // The service's publisher goes straight to body() instead of being resolved first, so the
        // 200 status is set no matter how many changes it emits, zero included.
        return ServerResponse.ok().body(changeService.listChanges(subscriptionId), SubscriptionChangeResponse.class);
    }
}
