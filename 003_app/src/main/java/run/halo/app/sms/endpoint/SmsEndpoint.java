/*
 * Serves three JSON endpoints for the signed-in user: sending a code for a phone change,
 * confirming that code to store the new number, and testing SMS provider settings. Each handler
 * decodes the body and delegates to SmsService. Every error goes through
 * Exceptions.createErrorResponse, with BAD_REQUEST passed in, and the status comes from the
 * ErrorResponse it builds. The phone change runs in a fixed order: the code is checked, the user
 * is loaded, the number is compared and validated, the user is updated with retries on version
 * conflicts, and only then is verifySmsCode called before the success reply.
 */
package run.halo.app.sms.endpoint;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.PhoneBindingService;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.exception.SmsError;
import run.halo.app.sms.properties.SmsProperties;
import run.halo.app.sms.response.SmsSendResp;
import run.halo.app.sms.service.SmsService;
import run.halo.app.sms.utils.SmsUtils;

@Slf4j
@Component
@RequiredArgsConstructor
public class SmsEndpoint implements CustomEndpoint {

    /**
     * Used only by verifyCode. The phone value it emits, not the raw input, is what gets stored on
     * the user.
     */
    private final PhoneBindingService phoneBindingService;
    private final SmsService smsService;
    private final MessageSource messageSource;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // All three routes share this tag. The first two are marked deprecated in the generated
        // API docs; the connection check is not.
        var tag = "api.console.halo.run/v1alpha1/User";
        return SpringdocRouteBuilder.route()
            .POST("users/-/send-sms-code", this::sendCode,
                builder -> builder.operationId("SmsSendCode")
                    .description(
                        "Send a verification code to change the current user's phone number.\n"
                            + "Deprecated in favor of POST /apis/uc.api.halo.run/v1alpha1/users/-/send-sms-code.")
                    .deprecated(true)
                    .tag(tag)
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(SmsSendRequest.class))))
                    .response(responseBuilder().implementation(Void.class)))
            .POST("users/-/modify-phone", this::verifyCode,
                builder -> builder.operationId("VerifySmsCodeByUserModify")
                    .description(
                        "Verify a code and change the current user's phone number.\n"
                            + "Deprecated in favor of POST /apis/uc.api.halo.run/v1alpha1/users/-/modify-phone.")
                    .deprecated(true)
                    .tag(tag)
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(SmsCodeVerifyRequest.class))))
                    .response(responseBuilder().implementation(Void.class))
            )
            .POST("users/-/sms-verify-connection", this::verifyConnect,
                builder -> builder.operationId("SmsVerifyConnect")
                    .description("Sms Verify Connect")
                    .tag(tag)
                    .requestBody(requestBodyBuilder().required(true)
                        .content(contentBuilder().mediaType(MediaType.APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(SmsProperties.class))))
            )
            .build();
    }

    /**
     * Decodes the submitted provider settings and passes them to verifySmsProvider, answering 200
     * with an empty body when that completes. Any failure, including a decoding error, is logged
     * and returned as a problem-detail JSON response rather than propagated.
     */
    private Mono<ServerResponse> verifyConnect(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsProperties.class)
            .flatMap(smsService::verifySmsProvider)
            .then(ServerResponse.ok().build())
            .onErrorResume(e -> {
                log.error("sms provider verify error:", e);
                var errorResponse = Exceptions.createErrorResponse(e, HttpStatus.BAD_REQUEST,
                    serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * The success body is built eagerly when the handler is invoked, so the localized message is
     * resolved before the request body is read. The reply is emitted only after
     * sendSmsMessageByUpdateUserInfo completes without error.
     */
    Mono<ServerResponse> sendCode(ServerRequest serverRequest) {
        return serverRequest.bodyToMono(SmsSendRequest.class)
            .flatMap(smsService::sendSmsMessageByUpdateUserInfo)
            .then(ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(SmsSendResp.builder()
                    .code(HttpStatus.OK.value())
                    .message(messageSource.getMessage(
                        "run.halo.app.sms.send.message.success",
                        null,
                        SmsUtils.getLocale(serverRequest.exchange())))
                    .build()))
            .onErrorResume(throwable -> {
                // Both decoding and sending failures end up here, and the body from the built
                // ErrorResponse is written explicitly as JSON.
                log.error("send sms error:", throwable);
                var errorResponse = Exceptions.createErrorResponse(throwable,
                    HttpStatus.BAD_REQUEST, serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * The username comes from the reactive security context, not from the body, so the new phone
     * is always written to the authenticated user's record.
     */
    Mono<ServerResponse> verifyCode(ServerRequest serverRequest) {
        return ReactiveSecurityContextHolder.getContext()
            .flatMap(ctx -> {
                var authentication = ctx.getAuthentication();
                // A missing authentication and an anonymous token are treated alike and rejected
                // with SmsError before the body is read.
                if (authentication == null
                    || authentication instanceof AnonymousAuthenticationToken) {
                    return Mono.error(
                        new SmsError("User not login!", null,
                            "problemDetail.sms.user.not.login", null));
                }
                String username = authentication.getName();
                return serverRequest.bodyToMono(SmsCodeVerifyRequest.class)
                    .flatMap(req -> {
                        // The number is normalized once, and this single value is used for the
                        // code check, the duplicate check, binding validation and verifySmsCode. A
                        // request built with the two-argument constructor passes a null region
                        // here.
                        var phone = PhoneNumbers.normalize(req.phoneNum(), req.phoneRegion());
                        var code = req.code();
                        return phoneBindingService.modifyPhone(username, phone, code)
                            .flatMap(user -> ServerResponse.ok()
                                .contentType(MediaType.APPLICATION_JSON)
                                .bodyValue(SmsSendResp.builder()
                                    .code(HttpStatus.OK.value())
                                    .message(messageSource.getMessage(
                                        "problemDetail.sms.phone.modify.success",
                                        null, SmsUtils.getLocale(serverRequest.exchange())))
                                    .build()));
                    });
            })
            .onErrorResume(throwable -> {
                // Catches every failure of the chain and turns it into a problem-detail response.
                // This includes the not-logged-in and unchanged-number SmsErrors and the error
                // Retry emits once its attempts run out.
                log.error("Sms code verify error:", throwable);
                var errorResponse = Exceptions.createErrorResponse(throwable,
                    HttpStatus.BAD_REQUEST, serverRequest.exchange(), messageSource);
                return ServerResponse.status(errorResponse.getStatusCode())
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(errorResponse.getBody());
            });
    }

    /**
     * Body of modify-phone. phoneRegion may be null and is passed as is, together with phoneNum,
     * to PhoneNumbers.normalize.
     */
    public record SmsCodeVerifyRequest(String phoneNum, String code, String phoneRegion) {

        /**
         * Lets two-field callers build a request, with phoneRegion left null.
         */
        public SmsCodeVerifyRequest(String phoneNum, String code) {
            this(phoneNum, code, null);
        }
    }
}
