/*
 * Serves a GET endpoint that returns UI theme bootstrap data for one UI surface and the current
 * caller. The route definition also carries OpenAPI metadata. The handler first checks the query
 * parameters. It then resolves the caller's name from the reactive security context and passes the
 * surface, the name and the theme flag to UIThemeService. Whatever the service emits is written as
 * the 200 body.
 */
package run.halo.app.core.endpoint.uc;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.security.Principal;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.security.authentication.AuthenticationTrustResolver;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.ui.UIThemeBootstrap;
import run.halo.app.infra.ui.UIThemeService;

@Component
@RequiredArgsConstructor
class UIThemeBootstrapEndpoint implements CustomEndpoint {

    /**
     * Spring's default resolver treats anonymous tokens as not authenticated, so anonymous callers
     * are handled the same way as requests with no authentication at all.
     */
    private final AuthenticationTrustResolver trustResolver = new AuthenticationTrustResolverImpl();

    private final UIThemeService uiThemeService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        final var tag = "UIThemeV1alpha1Uc";
        return SpringdocRouteBuilder.route()
            .GET("/ui-themes/bootstrap", this::getBootstrap,
                builder -> builder.operationId("getUIThemeBootstrap")
                    .tag(tag)
                    .description("Get the UI theme configuration and resolved tokens for a surface.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("surface")
                        .description("UI surface, `console` or `uc`.")
                        .implementation(String.class)
                        .required(false))
                    .parameter(parameterBuilder()
                        .in(ParameterIn.QUERY)
                        .name("includeThemes")
                        .description("Whether to include the selectable theme descriptors.")
                        .implementation(Boolean.class)
                        .required(false))
                    .response(responseBuilder().implementation(UIThemeBootstrap.class)))
            .build();
    }

    private Mono<ServerResponse> getBootstrap(ServerRequest request) {
        // The surface defaults to console when absent. Only console and uc pass this check; any
        // other value, such as "admin", ends with ServerWebInputException before the service is
        // called.
        var surface = request.queryParam("surface").orElse("console");
        if (!"console".equals(surface) && !"uc".equals(surface)) {
            return Mono.error(
                new ServerWebInputException("Unsupported UI surface: " + surface));
        }
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "1" or "yes"
        // give false, and so does an absent parameter.
        var includeThemes = request.queryParam("includeThemes").map(Boolean::parseBoolean)
            .orElse(false);
        return currentUsername()
            .flatMap(username -> uiThemeService.getBootstrap(surface, username, includeThemes))
            .flatMap(bootstrap -> ServerResponse.ok().bodyValue(bootstrap));
    }

    /**
     * An anonymous caller or a missing authentication yields the empty string rather than an empty
     * Mono, so the flatMap chain in getBootstrap still reaches the service and still produces a
     * response.
     */
    private Mono<String> currentUsername() {
        return ReactiveSecurityContextHolder.getContext()
            .mapNotNull(SecurityContext::getAuthentication)
            .filter(trustResolver::isAuthenticated)
            .map(Principal::getName)
            .defaultIfEmpty("");
    }

    @Override
    public GroupVersion groupVersion() {
        // Declares the API group and version under which these routes are published.
        return GroupVersion.parseAPIVersion("uc.api.halo.run/v1alpha1");
    }
}
