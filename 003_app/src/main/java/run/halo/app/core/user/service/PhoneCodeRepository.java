/*
 * Stores phone code tokens in the table phone_code_tokens, looked up by token hash.
 */
package run.halo.app.core.user.service;

import org.springframework.data.r2dbc.repository.R2dbcRepository;

import reactor.core.publisher.Mono;

public interface PhoneCodeRepository extends R2dbcRepository<PhoneCodeToken, Long> {

    Mono<PhoneCodeToken> findByTokenHash(String tokenHash);

    Mono<Void> removeByTokenHash(String tokenHash);
}
