/*
 * Sends a login code to a known phone, or a sign-up code to an unknown one, for a visitor who is
 * not signed in. Errors are answered as problem details by the common error handler.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.extension.GroupVersion;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

/**
 * groupVersion places this endpoint in api.halo.run/v1alpha1, one of the groups the admin rule of
 * AuthorizationConfigurers leaves out.
 */
@Component
@RequiredArgsConstructor
public class SmsAnonymousEndpoint implements CustomEndpoint {
    /**
     * sendSmsMessage picks whether a login or a sign-up code is sent; messageSource only localises
     * the success message.
     */
    private final SmsService smsService;
    private final MessageSource messageSource;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The Springdoc builder attaches the operation id, tag, required JSON request schema and
        // success body type to the POST route, so it appears in the API docs.
        return SpringdocRouteBuilder.route()
            .POST("sms/anonymous/send", this::send,
                builder -> builder.operationId("SendSmsCode")
                    .description("Send a login or sign-up code to a phone number.")
                    .tag("api.halo.run/v1alpha1/Sms")
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(SmsSendRequest.class))))
                    .response(responseBuilder().implementation(SmsSendResp.class)))
            .build();
    }

    private Mono<ServerResponse> send(ServerRequest request) {
        // The body is read as a JSON SmsSendRequest. An error from sendSmsMessage skips the
        // success body and propagates to the common error handler.
        return request.bodyToMono(SmsSendRequest.class)
            .flatMap(smsService::sendSmsMessage)
            .then(Mono.defer(() -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(SmsSendResp.builder()
                    .code(HttpStatus.OK.value())
                    .message(messageSource.getMessage("run.halo.app.sms.send.message.success",
                        null, SmsUtils.getLocale(request.exchange())))
                    .build())));
    }

    @Override
    public GroupVersion groupVersion() {
        // The version string splits at the slash into group "api.halo.run" and version "v1alpha1".
        return GroupVersion.parseAPIVersion("api.halo.run/v1alpha1");
    }
}
