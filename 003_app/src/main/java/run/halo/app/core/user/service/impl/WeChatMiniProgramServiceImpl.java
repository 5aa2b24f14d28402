/*
 * The WeChat server API of the mini program: jscode2session for sign-in, getuserphonenumber for
 * the phone number, and the access token the latter needs, kept until shortly before it expires.
 * The address is the setting halo.weixin.mp.base-url (WeChat's by default), the mini program's
 * credentials halo.weixin.mp.app-id and halo.weixin.mp.app-secret.
 */
package run.halo.app.core.user.service.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.time.Duration;
import java.util.Map;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.stereotype.Service;
import org.springframework.web.reactive.function.client.WebClient;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.infra.utils.JsonUtils;

/**
 * A singleton Spring bean, so one token cache serves all requests.
 */
@Service
public class WeChatMiniProgramServiceImpl implements WeChatMiniProgramService {

    /**
     * A token is renewed this long before WeChat says it expires.
     */
    private static final Duration TOKEN_RENEWAL_MARGIN = Duration.ofMinutes(5);

    /**
     * Every request goes to paths under the configured base URL.
     */
    private final WebClient webClient;

    private final String appId;

    private final String appSecret;

    /**
     * Lazy and shared: no token is fetched until getPhoneNumber first subscribes. After that, the
     * parsed reply is reused by all callers until its cache time runs out.
     */
    private final Mono<String> accessToken;

    public WeChatMiniProgramServiceImpl(
        @Value("${halo.weixin.mp.base-url:https://api.weixin.qq.com}") String baseUrl,
        @Value("${halo.weixin.mp.app-id:}") String appId,
        @Value("${halo.weixin.mp.app-secret:}") String appSecret) {
        this.webClient = WebClient.create(baseUrl);
        this.appId = appId;
        this.appSecret = appSecret;
        // The cache time is expires_in minus the margin, so 7200 seconds gives 6900. Errors and
        // empty results are cached for zero time, so the next caller asks again. A refused token
        // call fails with IllegalStateException rather than BadCredentialsException.
        this.accessToken = webClient.get()
            .uri(uri -> uri.path("/cgi-bin/token")
                .queryParam("grant_type", "client_credential")
                .queryParam("appid", appId)
                .queryParam("secret", appSecret)
                .build())
            .retrieve().bodyToMono(String.class)
            .map(body -> read(body, IllegalStateException::new))
            .cache(token -> Duration.ofSeconds(token.path("expires_in").asLong())
                    .minus(TOKEN_RENEWAL_MARGIN),
                error -> Duration.ZERO, () -> Duration.ZERO)
            .map(token -> token.path("access_token").asText());
    }

    @Override
    public Mono<String> getOpenId(String loginCode) {
        // Each call sends a fresh request and takes only openid from the reply; a refused code
        // becomes BadCredentialsException through read.
        return webClient.get()
            .uri(uri -> uri.path("/sns/jscode2session")
                .queryParam("appid", appId)
                .queryParam("secret", appSecret)
                .queryParam("js_code", loginCode)
                .queryParam("grant_type", "authorization_code")
                .build())
            .retrieve().bodyToMono(String.class)
            .map(body -> read(body, BadCredentialsException::new).path("openid").asText());
    }

    @Override
    public Mono<PhoneNumber> getPhoneNumber(String code) {
        // The access token goes in the query and the code in a JSON body. A token that fails to
        // load fails the call before anything is posted.
        return accessToken.flatMap(token -> webClient.post()
                .uri(uri -> uri.path("/wxa/business/getuserphonenumber")
                    .queryParam("access_token", token).build())
                .contentType(MediaType.APPLICATION_JSON)
                .bodyValue(Map.of("code", code))
                .retrieve().bodyToMono(String.class))
            .map(body -> read(body, BadCredentialsException::new).path("phone_info"))
            .map(info -> new PhoneNumber(info.path("phoneNumber").asText(),
                info.path("purePhoneNumber").asText(), info.path("countryCode").asText()));
    }

    /**
     * WeChat answers 200 and tells an error by a nonzero errcode (some replies are sent as
     * text/plain, so the body is read as text).
     */
    private static JsonNode read(String body, Function<String, RuntimeException> error) {
        // Both WeChat replies and errors pass through here. A reply that is not JSON always gives
        // IllegalStateException, whatever error factory was passed.
        JsonNode reply;
        try {
            reply = JsonUtils.DEFAULT_JSON_MAPPER.readTree(body);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable WeChat reply", e);
        }
        // A reply without errcode reads as 0 and counts as success. For
        // {"errcode":1,"errmsg":"bad"} the thrown message is "WeChat refused the call: 1 bad".
        if (reply.path("errcode").asInt() != 0) {
            throw error.apply("WeChat refused the call: " + reply.path("errcode").asInt() + " "
                + reply.path("errmsg").asText());
        }
        return reply;
    }
}
