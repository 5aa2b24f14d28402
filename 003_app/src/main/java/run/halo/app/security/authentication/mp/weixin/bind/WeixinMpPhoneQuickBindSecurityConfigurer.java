/*
 * Handles POST /login/mp/weixin/phone-quick by trading a WeChat phone code for a mini program
 * token tied to the account that owns that phone. The converter reads the "code" form field into
 * an unauthenticated PhoneQuickAuthenticationToken. The manager then requires a
 * MiniProgramAuthentication already present in the reactive security context. It asks WeChat for
 * the phone number, finds or registers a user with that phone, moves the openId connection to that
 * user and issues a fresh token. The filter is placed after the authorization filter, so the
 * context it reads holds whatever earlier filters established.
 */
package run.halo.app.security.authentication.mp.weixin.bind;

import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import lombok.RequiredArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpMethod;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.ReactiveAuthenticationManager;
import org.springframework.security.config.web.server.SecurityWebFiltersOrder;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.ReactiveSecurityContextHolder;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.web.server.authentication.AuthenticationWebFilter;
import org.springframework.security.web.server.authentication.ServerAuthenticationConverter;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatchers;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebExchange;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.extension.User;
import run.halo.app.core.user.service.UserConnectionService;
import run.halo.app.core.user.service.UserService;
import run.halo.app.core.user.service.WeChatMiniProgramService;
import run.halo.app.extension.Metadata;
import run.halo.app.infra.AnonymousUserConst;
import run.halo.app.infra.SystemConfigFetcher;
import run.halo.app.infra.SystemSetting;
import run.halo.app.infra.exception.DuplicateNameException;
import run.halo.app.security.authentication.SecurityConfigurer;
import run.halo.app.security.authentication.mp.MiniProgramAuthentication;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationFailureHandler;
import run.halo.app.security.authentication.mp.MiniProgramAuthenticationSuccessHandler;
import run.halo.app.security.authentication.mp.MiniProgramConstant;
import run.halo.app.security.authentication.mp.MiniProgramProvider;
import run.halo.app.security.authentication.mp.MiniProgramTokenGenerator;
import run.halo.app.security.authentication.phone.PhoneUserDetailsService;
import run.halo.app.sms.PhoneBindingService;
import run.halo.app.sms.PhoneNumbers;

/**
 * A specialized security configurer for phone quick binding.
 */
@Component
@RequiredArgsConstructor
class WeixinMpPhoneQuickBindSecurityConfigurer implements SecurityConfigurer {
    private static final Logger log =
        LoggerFactory.getLogger(WeixinMpPhoneQuickBindSecurityConfigurer.class);
    private final WeChatMiniProgramService weChatMiniProgramService;
    private final PhoneBindingService phoneBindingService;
    private final PhoneUserDetailsService phoneUserDetailsService;
    private final UserService userService;
    private final UserConnectionService userConnectionService;
    private final MiniProgramTokenGenerator tokenGenerator;
    /**
     * Supplies the "user" system settings that decide whether a phone with no account may be
     * registered, and with which default role.
     */
    private final SystemConfigFetcher environmentFetcher;
    /**
     * Shared by the success and failure handlers to render their responses.
     */
    private final ServerResponse.Context context;
    private final MessageSource messageSource;

    @Override
    public void configure(ServerHttpSecurity http) {
        // The manager is an inner class so it can use the injected services directly.
        var authenticationManager = new PhoneQuickAuthenticationManager();
        AuthenticationWebFilter authenticationWebFilter =
            new AuthenticationWebFilter(authenticationManager);
        authenticationWebFilter.setServerAuthenticationConverter(
            new PhoneQuickAuthenticationConverter()
        );
        authenticationWebFilter.setAuthenticationSuccessHandler(
            new MiniProgramAuthenticationSuccessHandler(context)
        );
        authenticationWebFilter.setAuthenticationFailureHandler(
            new MiniProgramAuthenticationFailureHandler(context, messageSource)
        );
        // Only a POST to this exact path triggers authentication; all other requests pass through
        // this filter untouched.
        authenticationWebFilter.setRequiresAuthenticationMatcher(
            ServerWebExchangeMatchers.pathMatchers(HttpMethod.POST,
                "/login/mp/weixin/phone-quick"));
        http.addFilterAfter(authenticationWebFilter, SecurityWebFiltersOrder.AUTHORIZATION);
    }

    /**
     * Carries the one-time WeChat phone code as both principal and credentials; it is only ever
     * input to the manager, which returns a different, generated token.
     */
    static class PhoneQuickAuthenticationToken extends AbstractAuthenticationToken {

        private final String code;

        PhoneQuickAuthenticationToken(String code) {
            this(code, List.of());
            // Left unauthenticated explicitly; the manager never flips this flag but builds a new
            // Authentication instead.
            setAuthenticated(false);
        }

        /**
         * Only reached through the public constructor, always with an empty authority list.
         */
        private PhoneQuickAuthenticationToken(String code,
            Collection<? extends GrantedAuthority> authorities) {
            super(authorities);
            this.code = code;
        }

        @Override
        public Object getCredentials() {
            return code;
        }

        @Override
        public Object getPrincipal() {
            return code;
        }

        String getCode() {
            return code;
        }
    }

    static class PhoneQuickAuthenticationConverter implements ServerAuthenticationConverter {

        @Override
        public Mono<Authentication> convert(ServerWebExchange exchange) {
            return exchange.getFormData()
                .flatMap(formData -> {
                    // If the field is repeated, only the first value is used.
                    String code = formData.getFirst("code");
                    // Rejects a missing, empty or whitespace-only code with an
                    // AuthenticationException, so the filter reports it through the failure
                    // handler instead of calling the manager.
                    if (!StringUtils.hasText(code)) {
                        return Mono.error(new BadCredentialsException("Invalid code"));
                    }
                    return Mono.just(new PhoneQuickAuthenticationToken(code));
                });
        }
    }

    class PhoneQuickAuthenticationManager implements ReactiveAuthenticationManager {
        /**
         * Retry.max counts retries, so registration is attempted at most four times.
         */
        private static final int MAX_USER_CREATE_RETRIES = 3;
        /**
         * Lifetime of every token this manager issues.
         */
        private final Duration tokenTtl = MiniProgramConstant.TOKEN_TTL;

        @Override
        public Mono<Authentication> authenticate(Authentication authentication) {
            // Two gates run before any WeChat call: the context must hold a
            // MiniProgramAuthentication (no context or any other type gives
            // InsufficientAuthenticationException), and the incoming authentication must be the
            // phone quick token (otherwise AuthenticationServiceException).
            return ReactiveSecurityContextHolder.getContext()
                .mapNotNull(SecurityContext::getAuthentication)
                .filter(MiniProgramAuthentication.class::isInstance)
                .switchIfEmpty(Mono.error(() -> new InsufficientAuthenticationException(
                    "Missing MiniProgram authentication")))
                .cast(MiniProgramAuthentication.class)
                .flatMap(mpa -> Mono.justOrEmpty(authentication)
                    .filter(PhoneQuickAuthenticationToken.class::isInstance)
                    .cast(PhoneQuickAuthenticationToken.class)
                    .switchIfEmpty(Mono.error(() -> new AuthenticationServiceException(
                        "Invalid mini program phone quick authentication")))
                    .flatMap(token -> authenticatePhoneQuick(token, mpa))
                );
        }

        private Mono<Authentication> authenticatePhoneQuick(
            PhoneQuickAuthenticationToken authentication,
            MiniProgramAuthentication miniProgramAuthentication) {
            // Phone codes come from WeChat only, so an authentication from any other mini program
            // provider is refused.
            if (miniProgramAuthentication.getProvider() != MiniProgramProvider.WEIXIN) {
                return Mono.error(new AuthenticationServiceException(
                    "Mini program provider is not supported for phone quick binding"
                ));
            }
            // delayUntil waits for region validation while keeping the phone value, so a rejected
            // region errors before any lookup. Registration is deferred so it only runs when no
            // user has the phone. Binding must finish before the token is generated, so the
            // returned token always refers to the bound account.
            return weChatMiniProgramService.getPhoneNumber(authentication.getCode())
                .map(this::normalizePhoneNumber)
                .delayUntil(phoneBindingService::validateRegion)
                .flatMap(phone -> resolveUsernameByPhone(phone)
                    .switchIfEmpty(Mono.defer(() -> registerUserByPhone(phone)
                        .map(user -> user.getMetadata().getName())))
                    .flatMap(username -> tryToBindUser(miniProgramAuthentication.getOpenId(),
                        miniProgramAuthentication, username
                    )
                        .then(generateAuthenticatedToken(miniProgramAuthentication, username))));
        }

        /**
         * Joins the WeChat parts into international form before normalizing, e.g. country code
         * "86" and pure number "13812345678" become "+8613812345678". A parse error is rethrown as
         * an AuthenticationException so it is handled like the other authentication failures.
         */
        private String normalizePhoneNumber(WeChatMiniProgramService.PhoneNumber phoneNumber) {
            try {
                return PhoneNumbers.normalize("+"
                    + phoneNumber.countryCode() + phoneNumber.purePhoneNumber());
            } catch (ServerWebInputException error) {
                throw new AuthenticationServiceException(
                    "Invalid phone number returned from WeChat", error);
            }
        }

        /**
         * Empty when no account owns this phone, which is what triggers registration in the
         * caller.
         */
        private Mono<String> resolveUsernameByPhone(String phone) {
            return phoneUserDetailsService.findByPhone(phone)
                .map(UserDetails::getUsername);
        }

        /**
         * Three guards, each with its own message: settings must exist, registration must be
         * allowed and a default role must be set. They raise ServerWebInputException rather than
         * an AuthenticationException. Creation is deferred so each retry builds a new user. Only
         * DuplicateNameException is retried, since the generated name can collide; any other error
         * fails at once.
         */
        private Mono<User> registerUserByPhone(String phone) {
            return environmentFetcher.fetch("user", SystemSetting.User.class)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "User registration settings are not configured."
                )))
                .filter(SystemSetting.User::isAllowRegistration)
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The registration is not allowed by the administrator."
                )))
                .filter(setting -> StringUtils.hasText(setting.getDefaultRole()))
                .switchIfEmpty(Mono.error(() -> new ServerWebInputException(
                    "The default role is not configured by the administrator."
                )))
                .flatMap(setting ->
                    Mono.defer(() -> createRandomUser(phone, setting.getDefaultRole()))
                        .retryWhen(Retry.max(MAX_USER_CREATE_RETRIES)
                            .filter(DuplicateNameException.class::isInstance)
                        ));
        }

        private Mono<User> createRandomUser(String phone, String defaultRole) {
            var user = new User();
            user.setMetadata(new Metadata());
            // Only a name prefix is set, so the final name is generated on creation; this is where
            // the duplicate names retried above come from.
            user.getMetadata().setGenerateName("wxmp-");

            user.setSpec(new User.UserSpec());
            user.getSpec().setPhone(phone);
            // The account starts with an empty, unverified email; the phone is its only contact.
            user.getSpec().setEmail("");
            user.getSpec().setEmailVerified(false);

            // Fixed prefix plus the last four characters of the normalized phone, e.g.
            // "+8613812345678" gives a suffix of "5678".
            String displayName = "游客" + phone.substring(phone.length() - 4);
            user.getSpec().setDisplayName(displayName);
            user.getSpec().setRegisteredAt(Instant.now());

            // The new user gets exactly one role, the configured default.
            return userService.createUser(user, Set.of(defaultRole));
        }

        /**
         * The resolved username is paired with the openId and provider of the existing mini
         * program authentication. The role names are fixed, whatever roles the account itself
         * holds.
         */
        private Mono<Authentication> generateAuthenticatedToken(
            MiniProgramAuthentication mpa, String username) {
            return tokenGenerator.generate(
                MiniProgramTokenGenerator.TokenGenerateContext.builder()
                    .username(username)
                    .openId(mpa.getOpenId())
                    .ttl(tokenTtl)
                    .roleNames(List.of("anonymous", "authenticated", "shop-mp-authenticated"))
                    .provider(mpa.getProvider())
                    .build()
            );
        }

        /**
         * Points the openId connection at the target account. Nothing is done when the current
         * authentication already names that account. For a non-anonymous current user, the old
         * provider/openId connection is removed first. An anonymous caller goes straight to
         * creating the connection.
         */
        private Mono<Void> tryToBindUser(String openId, MiniProgramAuthentication mpa,
            String toBindUsername) {
            var currentUsername = mpa.getName();
            var provider = mpa.getProvider();

            // Objects.equals also treats two null names as equal.
            if (Objects.equals(currentUsername, toBindUsername)) {
                log.debug(
                    "Skip phone quick binding because user is already "
                        + "bound to the same account"
                );
                return Mono.empty();
            }

            return Mono.just(currentUsername)
                .filter(Predicate.not(AnonymousUserConst::isAnonymousUser))
                .flatMap(ignored -> userConnectionService.removeByProviderUserId(
                    provider.getProviderId(), openId
                ))
                .then(Mono.defer(() -> {
                    // Built only after any removal completes. "openid" is the name attribute key,
                    // so the token attributes are expected to contain an openid entry.
                    DefaultOAuth2User oauth2User =
                        new DefaultOAuth2User(mpa.getAuthorities(), mpa.getTokenAttributes(),
                            "openid");
                    // Links the target username to this provider and openId; the trailing then()
                    // drops the result so callers see only completion or error.
                    return userConnectionService.createUserConnection(toBindUsername,
                        provider.getProviderId(), oauth2User);
                }))
                .then();
        }
    }
}
