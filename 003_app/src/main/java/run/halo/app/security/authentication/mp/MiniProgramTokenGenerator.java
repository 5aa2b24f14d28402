/*
 * Issues and reads the mini program tokens: the claims as base64url JSON, a dot, and their
 * HMAC-SHA256 under a secret made at the first start and kept in the work directory, so tokens
 * outlive a restart. Nothing is stored per token; a token is valid until it expires.
 */
package run.halo.app.security.authentication.mp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.Builder;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.infra.utils.JsonUtils;

@Component
public class MiniProgramTokenGenerator {

    /**
     * The same algorithm name serves the key spec and each Mac instance; HMAC-SHA256 yields a
     * 32-byte signature.
     */
    private static final String ALGORITHM = "HmacSHA256";

    /**
     * The URL-safe alphabet without '=' padding leaves no dot inside either part, so the first dot
     * always separates payload from signature.
     */
    private static final Base64.Encoder ENCODER = Base64.getUrlEncoder().withoutPadding();

    private final SecretKeySpec secret;

    /**
     * The key path is <work-dir>/keys/mini-program-token.key. A random 32-byte key is written
     * there only when the file is missing, and whatever bytes the file holds become the key.
     * Replacing or deleting the file therefore makes every earlier token fail the signature check.
     */
    public MiniProgramTokenGenerator(@Value("${halo.work-dir}") Path workDir) throws IOException {
        var file = workDir.resolve("keys").resolve("mini-program-token.key");
        if (Files.notExists(file)) {
            var key = new byte[32];
            new SecureRandom().nextBytes(key);
            Files.createDirectories(file.getParent());
            Files.write(file, key);
        }
        this.secret = new SecretKeySpec(Files.readAllBytes(file), ALGORITHM);
    }

    @Builder
    public record TokenGenerateContext(String username, String openId, Duration ttl,
                                       List<String> roleNames, MiniProgramProvider provider) {
    }

    record Claims(String username, String openId, MiniProgramProvider provider,
                  List<String> roleNames, long expiresAt) {
    }

    public Mono<Authentication> generate(TokenGenerateContext context) {
        return Mono.fromSupplier(() -> {
            // The expiry is cut to whole seconds because the claims store only epoch seconds. The
            // returned authentication then carries the same instant that read later decodes; for
            // example, 12:00:00.750 becomes 12:00:00.
            var expiresAt = Instant.now().plus(context.ttl()).truncatedTo(ChronoUnit.SECONDS);
            var payload = ENCODER.encodeToString(JsonUtils.objectToJson(new Claims(
                    context.username(), context.openId(), context.provider(), context.roleNames(),
                    expiresAt.getEpochSecond()))
                .getBytes(StandardCharsets.UTF_8));
            // The signature covers the encoded payload text rather than the raw JSON, so read can
            // verify it before decoding anything.
            var token = payload + "." + ENCODER.encodeToString(sign(payload));
            return new MiniProgramAuthentication(context.username(), context.openId(),
                context.provider(), context.roleNames(), token, expiresAt);
        });
    }

    /**
     * The caller a token stands for; a BadCredentialsException when it is malformed, signed with
     * another secret or expired.
     */
    public MiniProgramAuthentication read(String token) {
        // The token is split at the first dot, and one with no dot is refused at once. For
        // "abc.def", "abc" is the signed payload and "def" is its signature.
        var dot = token.indexOf('.');
        // The signature is recomputed over the payload and compared byte for byte with the decoded
        // second part; a badly encoded second part already fails inside decode.
        if (dot < 0 || !MessageDigest.isEqual(sign(token.substring(0, dot)),
            decode(token.substring(dot + 1)))) {
            throw new BadCredentialsException("Invalid mini program token");
        }
        // The claims are parsed only after the signature has matched.
        var claims = JsonUtils.jsonToObject(new String(decode(token.substring(0, dot)),
            StandardCharsets.UTF_8), Claims.class);
        var expiresAt = Instant.ofEpochSecond(claims.expiresAt());
        // A token is accepted only while now is strictly before expiresAt, so it is already
        // refused at its exact expiry second.
        if (!Instant.now().isBefore(expiresAt)) {
            throw new BadCredentialsException("Expired mini program token");
        }
        return new MiniProgramAuthentication(claims.username(), claims.openId(),
            claims.provider(), claims.roleNames(), token, expiresAt);
    }

    /**
     * A fresh Mac is created and initialised on each call instead of sharing one instance. The
     * payload is base64url text, so ASCII encoding is lossless.
     */
    private byte[] sign(String payload) {
        try {
            var mac = Mac.getInstance(ALGORITHM);
            mac.init(secret);
            return mac.doFinal(payload.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Malformed base64 is turned into a BadCredentialsException, so it takes the same failure path
     * as a wrong signature instead of surfacing as an IllegalArgumentException.
     */
    private static byte[] decode(String part) {
        try {
            return Base64.getUrlDecoder().decode(part);
        } catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Invalid mini program token", e);
        }
    }
}
