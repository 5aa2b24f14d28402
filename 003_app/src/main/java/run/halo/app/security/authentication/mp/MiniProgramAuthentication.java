/*
 * A mini program caller, read from its token: the username (the anonymous user while the openId is
 * bound to no account), the openId at the provider, and one authority `ROLE_<name>` per role name
 * of the token. Only a caller bound to an account counts as authenticated.
 */
package run.halo.app.security.authentication.mp;

import java.time.Instant;
import java.util.Collection;
import java.util.Map;

import lombok.Getter;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

import run.halo.app.infra.AnonymousUserConst;

@Getter
public class MiniProgramAuthentication extends AbstractAuthenticationToken {

    private final String username;

    private final String openId;

    private final MiniProgramProvider provider;

    private final String token;

    private final Instant expiresAt;

    public MiniProgramAuthentication(String username, String openId, MiniProgramProvider provider,
        Collection<String> roleNames, String token, Instant expiresAt) {
        super(roleNames.stream().map(role -> new SimpleGrantedAuthority("ROLE_" + role))
            .toList());
        this.username = username;
        this.openId = openId;
        this.provider = provider;
        this.token = token;
        this.expiresAt = expiresAt;
        setAuthenticated(!AnonymousUserConst.isAnonymousUser(username));
    }

    @Override
    public Object getPrincipal() {
        return username;
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    /**
     * The provider's attributes of the caller, the openId under {@code openid}.
     */
    public Map<String, Object> getTokenAttributes() {
        return Map.of("openid", openId);
    }
}
