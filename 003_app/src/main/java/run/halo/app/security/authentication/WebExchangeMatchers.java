/*
 * Request matchers shared by the security configuration.
 */
package run.halo.app.security.authentication;

import java.util.Set;

import org.springframework.http.MediaType;
import org.springframework.security.web.server.util.matcher.MediaTypeServerWebExchangeMatcher;
import org.springframework.security.web.server.util.matcher.ServerWebExchangeMatcher;

public final class WebExchangeMatchers {

    private WebExchangeMatchers() {
    }

    /**
     * Matches requests that accept one of the media types, where a bare {@code *}{@code /*} in
     * the Accept header counts for nothing.
     */
    public static ServerWebExchangeMatcher ignoringMediaTypeAll(MediaType... mediaTypes) {
        var matcher = new MediaTypeServerWebExchangeMatcher(mediaTypes);
        matcher.setIgnoredMediaTypes(Set.of(MediaType.ALL));
        return matcher;
    }
}
