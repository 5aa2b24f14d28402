/*
 * Constants of the mini program sign-in: the lifetime of its tokens.
 */
package run.halo.app.security.authentication.mp;

import java.time.Duration;

public final class MiniProgramConstant {

    /**
     * Lifetime of a mini program token.
     */
    public static final Duration TOKEN_TTL = Duration.ofDays(7);

    private MiniProgramConstant() {
    }
}
