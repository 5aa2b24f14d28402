/*
 * Handles POST /login/mp/weixin: trades the code of wx.login (form field "code") for the
 * visitor's openId and answers with a mini program token. An openId bound to an account gives a
 * token for that account; any other visitor gets a token of the anonymous user, which the phone
 * quick bind (POST /login/mp/weixin/phone-quick) turns into one for an account.
 */
package run.halo.app.security.authentication.mp.weixin;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Mono;

import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationFailureHandler;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationSuccessHandler;
import run.halo.app.security.authentication.mp.MiniProgramConstant;
import run.halo.app.security.authentication.mp.MiniProgramProvider;
import run.halo.app.security.authentication.mp.MiniProgramTokenGenerator;

@Component
@RequiredArgsConstructor
class WeixinMpLoginSecurityConfigurer implements SecurityConfigurer {

    private final WeChatMiniProgramService weChatMiniProgramService;

    private final UserConnectionService userConnectionService;

    private final MiniProgramTokenGenerator tokenGenerator;

    private final ServerResponse.Context context;

    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        var filter = new AuthenticationWebFilter(this::authenticate);
        filter.setServerAuthenticationConverter(exchange -> exchange.getFormData()
            .map(form -> form.getFirst("code"))
            .filter(StringUtils::hasText)
            .switchIfEmpty(Mono.error(() -> new BadCredentialsException("Invalid code")))
            .map(code -> UsernamePasswordAuthenticationToken.unauthenticated(null, code)));
        filter.setAuthenticationSuccessHandler(new MiniProgramAuthenticationSuccessHandler(context));
        filter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource));
        filter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST, "/login/mp/weixin"));
        // A mini program keeps no cookies and gets its token in the body, so there is no session
        // to forge a request for: the sign-in answers before the CSRF check.
        http.addFilterBefore(filter, SecurityWebFiltersOrder.CSRF);
    }

    private Mono<Authentication> authenticate(Authentication code) {
        var provider = MiniProgramProvider.WEIXIN;
        return weChatMiniProgramService.getOpenId((String) code.getCredentials())
            .flatMap(openId -> userConnectionService
                .listByProviderUserId(provider.getProviderId(), openId)
                .next()
                .map(connection -> MiniProgramTokenGenerator.TokenGenerateContext.builder()
                    .username(connection.getSpec().getUsername())
                    .roleNames(List.of("anonymous", "authenticated", "shop-mp-authenticated")))
                .defaultIfEmpty(MiniProgramTokenGenerator.TokenGenerateContext.builder()
                    .username(AnonymousUserConst.PRINCIPAL)
                    .roleNames(List.of("anonymous")))
                .flatMap(builder -> tokenGenerator.generate(builder.openId(openId)
                    .ttl(MiniProgramConstant.TOKEN_TTL)
                    .provider(provider)
                    .build())));
    }
}
