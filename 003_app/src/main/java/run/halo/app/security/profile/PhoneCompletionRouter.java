/*
 * Serves the phone step of profile completion at /complete-profile/phone: a page that sends a
 * code to a number and confirms it, then returns the user to the page the filter saved.
 */
package run.halo.app.security.profile;

import java.net.URI;
import java.security.Principal;
import java.util.HashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpStatus;
import org.springframework.http.HttpStatusCode;
import org.springframework.security.web.server.csrf.CsrfToken;
import org.springframework.security.web.server.savedrequest.ServerRequestCache;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.RouterFunctions;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.infra.exception.Exceptions;
import run.halo.app.sms.PhoneBindingService;
import run.halo.app.sms.PhoneNumbers;
import run.halo.app.sms.entity.SmsSendRequest;
import run.halo.app.sms.service.SmsService;

/**
 * All three routes render the same page or redirect from it, and carry the form fields phoneNum
 * and phoneRegion from one step to the next.
 */
@Component
@RequiredArgsConstructor
class PhoneCompletionRouter {

    private static final String PATH = "/complete-profile/phone";

    private final SmsService smsService;

    private final PhoneBindingService phoneBindingService;

    private final ServerRequestCache requestCache;

    private final MessageSource messageSource;

    @Bean
    RouterFunction<ServerResponse> phoneCompletionRoutes() {
        // The first GET shows an empty form with no code sent and no notice. POST to the bare path
        // confirms the code, while /send-code only sends one.
        return RouterFunctions.route()
            .GET(PATH, request -> render(request, HttpStatus.OK, new LinkedMultiValueMap<>(),
                false, null))
            .POST(PATH + "/send-code", this::sendCode)
            .POST(PATH, this::confirm)
            .build();
    }

    /**
     * Sends the phone-change code as users/-/send-sms-code does, then shows the code field.
     */
    private Mono<ServerResponse> sendCode(ServerRequest request) {
        // On success the page returns with codeSent true, so the code field appears, and the
        // entered number and region are filled back in. On failure the page is re-rendered with
        // codeSent false and the error's detail as the notice.
        return request.formData().flatMap(form -> smsService.sendSmsMessageByUpdateUserInfo(
                new SmsSendRequest().setPhoneNum(form.getFirst("phoneNum"))
                    .setPhoneRegion(form.getFirst("phoneRegion")))
            .then(render(request, HttpStatus.OK, form, true, messageSource.getMessage(
                "run.halo.app.sms.send.message.success", null,
                Exceptions.getLocale(request.exchange()))))
            .onErrorResume(e -> renderError(request, form, false, e)));
    }

    /**
     * Stores the phone as users/-/modify-phone does, then goes back to the saved request.
     */
    private Mono<ServerResponse> confirm(ServerRequest request) {
        // The number is normalised together with its region before it is handed to modifyPhone.
        // After success the user gets a 303 to the request the filter saved, or to "/" when none
        // is saved. A failure keeps codeSent true, so the user can correct the code without
        // sending a new one.
        return request.formData().flatMap(form -> request.principal().map(Principal::getName)
            .flatMap(username -> phoneBindingService.modifyPhone(username,
                PhoneNumbers.normalize(form.getFirst("phoneNum"), form.getFirst("phoneRegion")),
                form.getFirst("code")))
            .flatMap(user -> requestCache.getRedirectUri(request.exchange())
                .defaultIfEmpty(URI.create("/")))
            .flatMap(uri -> ServerResponse.seeOther(uri).build())
            .onErrorResume(e -> renderError(request, form, true, e)));
    }

    /**
     * Shows the page again with the refusal's problem detail, in the request's language.
     */
    private Mono<ServerResponse> renderError(ServerRequest request,
        MultiValueMap<String, String> form, boolean codeSent, Throwable e) {
        // 400 is passed as the fallback status. The page keeps whatever status and detail text
        // createErrorResponse builds for the exception.
        var error = Exceptions.createErrorResponse(e, HttpStatus.BAD_REQUEST, request.exchange(),
            messageSource);
        return render(request, error.getStatusCode(), form, codeSent, error.getBody().getDetail());
    }

    private Mono<ServerResponse> render(ServerRequest request, HttpStatusCode status,
        MultiValueMap<String, String> form, boolean codeSent, String notice) {
        // The CSRF token is stored as a Mono attribute on the exchange, and the page renders only
        // once it resolves. It is put in the model so that both forms can post it back.
        Mono<CsrfToken> csrfToken = request.exchange().getAttribute(CsrfToken.class.getName());
        return csrfToken.flatMap(token -> {
            var model = new HashMap<String, Object>();
            model.put("csrf", token);
            model.put("phoneNum", form.getFirst("phoneNum"));
            model.put("phoneRegion", form.getFirst("phoneRegion"));
            model.put("codeSent", codeSent);
            model.put("notice", notice);
            return ServerResponse.status(status).render("shop/complete-profile-phone", model);
        });
    }
}
