/*
 * Sends a verification code to a phone and keeps it under a token that the caller hands back
 * later.
 */
package run.halo.app.core.user.service;

import reactor.core.publisher.Mono;

public interface PhoneVerificationService {

    /**
     * Sends a code and returns the token it is kept under.
     */
    Mono<String> sendVerificationCode(String phone);

    /**
     * The code kept under the token; empty when missing or expired.
     */
    Mono<PhoneCodeToken> getCodeToken(String token);

    Mono<Void> removeCodeToken(String token);
}
