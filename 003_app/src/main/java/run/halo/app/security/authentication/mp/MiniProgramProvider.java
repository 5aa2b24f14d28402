/*
 * The mini program platforms a visitor signs in through; the provider id names the platform in
 * the user connections.
 */
package run.halo.app.security.authentication.mp;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public enum MiniProgramProvider {
    WEIXIN("weixin-mp");

    private final String providerId;
}
