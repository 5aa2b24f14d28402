/*
 * Wraps backup streams in AES-GCM encryption keyed by a password through PBKDF2-HMAC-SHA256.
 * encrypt writes a plain header holding the magic bytes, iteration count, random salt and random
 * IV, then returns a stream that encrypts everything written after it. To read a backup, a caller
 * first reads HEADER_LENGTH bytes, tests them with isEncrypted, then passes the header and the
 * rest of the stream to decrypt, which rebuilds the key from the stored parameters. The whole
 * header is bound in as additional authenticated data, so a changed header fails authentication
 * just as a wrong password does.
 */
package run.halo.app.migration.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.io.CipherInputStream;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;

final class BackupEncryption {

    private static final byte[] MAGIC = "HALOENC1".getBytes(StandardCharsets.US_ASCII);
    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 210_000;
    /**
     * The iteration count is read from the file, so decrypt rejects values outside this range
     * rather than deriving a key with an arbitrarily small or large count.
     */
    private static final int MIN_ITERATIONS = 10_000;
    private static final int MAX_ITERATIONS = 1_000_000;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int KEY_LENGTH = 256;
    private static final int TAG_LENGTH_BITS = 128;
    /**
     * Header layout: magic, iteration count (int), salt, IV; it is also authenticated as AAD.
     */
    static final int HEADER_LENGTH = MAGIC.length + Integer.BYTES + SALT_LENGTH + IV_LENGTH;

    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupEncryption() {
    }

    /**
     * Only the magic is compared, so a prefix passing this check still needs a full 40-byte header
     * before decrypt can read it.
     */
    static boolean isEncrypted(byte[] prefix) {
        // A shorter prefix cannot hold the magic, and this check keeps the range comparison below
        // within bounds.
        if (prefix.length < MAGIC.length) {
            return false;
        }
        // Only the first MAGIC.length bytes are compared; any further prefix bytes are ignored.
        return Arrays.equals(prefix, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    /**
     * Each call draws a fresh salt and IV, so two backups with the same password never share a key
     * and IV pair; the caller must close the returned stream so the final block and GCM tag get
     * written.
     */
    static OutputStream encrypt(OutputStream output, String password) throws IOException {
        var salt = randomBytes(SALT_LENGTH);
        var iv = randomBytes(IV_LENGTH);
        var header = header(ITERATIONS, salt, iv);
        // The header is emitted in clear before any ciphertext.
        output.write(header);

        var cipher = initCipher(Cipher.ENCRYPT_MODE, password, header, salt, iv, ITERATIONS);
        return new CipherOutputStream(output, cipher);
    }

    static InputStream decrypt(InputStream input, byte[] header, String password)
        throws IOException {
        // Skips the 8 magic bytes and reads the next 32, so the iteration count comes from header
        // bytes 8 to 11, followed by the salt and then the IV. The magic is not rechecked here;
        // the header must hold at least HEADER_LENGTH bytes, and input must be positioned just
        // past them.
        var buffer = ByteBuffer.wrap(header, MAGIC.length, HEADER_LENGTH - MAGIC.length);
        var iterations = buffer.getInt();
        // Rejects counts outside 10,000 to 1,000,000 before any key derivation, so a stored count
        // cannot make PBKDF2 run for an unbounded time.
        if (iterations < MIN_ITERATIONS || iterations > MAX_ITERATIONS) {
            throw new IOException("Unsupported backup encryption parameters.");
        }
        var salt = new byte[SALT_LENGTH];
        buffer.get(salt);
        var iv = new byte[IV_LENGTH];
        buffer.get(iv);

        var keyBytes = deriveKey(password, salt, iterations);
        // Decryption uses the Bouncy Castle GCM engine and its CipherInputStream rather than
        // javax.crypto; the tag is only checked once the ciphertext runs out, so bytes read
        // earlier have not yet been authenticated.
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        try {
            cipher.init(false, new AEADParameters(new KeyParameter(keyBytes), TAG_LENGTH_BITS, iv,
                Arrays.copyOf(header, HEADER_LENGTH)));
        } finally {
            // The derived key is cleared whether or not init succeeds; the engine keeps its own
            // key state after init.
            Arrays.fill(keyBytes, (byte) 0);
        }
        return new CipherInputStream(input, cipher);
    }

    /**
     * The field order here must match the order decrypt reads them back in.
     */
    private static byte[] header(int iterations, byte[] salt, byte[] iv) {
        return ByteBuffer.allocate(HEADER_LENGTH)
            .put(MAGIC)
            .putInt(iterations)
            .put(salt)
            .put(iv)
            .array();
    }

    private static Cipher initCipher(int mode, String password, byte[] header, byte[] salt,
        byte[] iv, int iterations) throws IOException {
        try {
            var keyBytes = deriveKey(password, salt, iterations);
            try {
                var cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                // The header is authenticated as additional data so it cannot be altered. This
                // must run after init and before any data is encrypted, since GCM takes additional
                // data only ahead of the plaintext.
                cipher.updateAAD(header);
                return cipher;
            } finally {
                // Wipes the derived key bytes whether or not cipher setup succeeded.
                Arrays.fill(keyBytes, (byte) 0);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to initialize backup encryption.", e);
        }
    }

    private static byte[] deriveKey(String password, byte[] salt, int iterations)
        throws IOException {
        // KEY_LENGTH is in bits, so this yields a 32-byte AES-256 key.
        var keySpec = new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH);
        try {
            var factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            return factory.generateSecret(keySpec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IOException("Failed to derive backup encryption key.", e);
        } finally {
            // Clears the password copy held by the spec even if derivation throws.
            keySpec.clearPassword();
        }
    }

    private static byte[] randomBytes(int length) {
        var bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
