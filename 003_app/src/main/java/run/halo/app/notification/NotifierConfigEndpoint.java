/*
 * Lets the administrator read and save a notifier's sender settings (such as those of the SMS
 * notifier "default-sms-notifier") through NotifierConfigStore, which validates them on save.
 */
package run.halo.app.notification;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import com.fasterxml.jackson.databind.node.ObjectNode;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.infra.utils.JsonUtils;

/**
 * Routes only the sender half of NotifierConfigStore; receiver settings have no route here.
 */
@Component
@RequiredArgsConstructor
public class NotifierConfigEndpoint implements CustomEndpoint {
    private final NotifierConfigStore configStore;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // Groups both operations under one tag in the generated API docs.
        var tag = "api.console.halo.run/v1alpha1/Notifier";
        // One path-parameter description shared by both routes; each handler reads the value
        // itself with pathVariable.
        var name = parameterBuilder().name("name").in(ParameterIn.PATH).required(true);
        // The paths are relative, and this class keeps CustomEndpoint's default groupVersion for
        // their prefix.
        return SpringdocRouteBuilder.route()
            .GET("notifiers/{name}/sender-config", this::fetchSenderConfig,
                builder -> builder.operationId("FetchSenderConfig")
                    .description("Fetch the sender settings of a notifier.")
                    .tag(tag).parameter(name))
            .POST("notifiers/{name}/sender-config", this::saveSenderConfig,
                builder -> builder.operationId("SaveSenderConfig")
                    .description("Save the sender settings of a notifier.")
                    .tag(tag).parameter(name))
            .build();
    }

    /**
     * Answers 200 with the stored object as JSON text, or with {} when nothing is saved, so a
     * notifier without settings never yields 404.
     */
    private Mono<ServerResponse> fetchSenderConfig(ServerRequest request) {
        return configStore.fetchSenderConfig(request.pathVariable("name"))
            .map(ObjectNode::toString)
            .defaultIfEmpty("{}")
            .flatMap(json -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(json));
    }

    /**
     * Parses the body text as a JSON object before handing it to the store, and answers 204 once
     * the save completes. An empty body gives an empty Mono, so nothing is saved and 204 is still
     * returned.
     */
    private Mono<ServerResponse> saveSenderConfig(ServerRequest request) {
        return request.bodyToMono(String.class)
            .map(json -> JsonUtils.jsonToObject(json, ObjectNode.class))
            .flatMap(config -> configStore.saveSenderConfig(request.pathVariable("name"), config))
            .then(ServerResponse.noContent().build());
    }
}
