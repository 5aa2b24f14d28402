/*
 * Wraps backup streams in password-based AES-GCM encryption. Encryption writes a fixed cleartext
 * header of magic, iteration count, salt and IV, then returns a CipherOutputStream for the body.
 * Decryption expects the caller to have already read that header, typically after isEncrypted
 * matched it, and returns a CipherInputStream over the rest. The key is derived with PBKDF2 from
 * the password, salt and iteration count. The whole header is fed to GCM as additional
 * authenticated data, so the header bytes passed to decrypt must match the ones written.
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
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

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
     * Header layout: magic, iteration count (int), salt, IV.
     */
    static final int HEADER_LENGTH = MAGIC.length
        + Integer.BYTES
        + SALT_LENGTH
        + IV_LENGTH;

    private static final SecureRandom RANDOM = new SecureRandom();

    private BackupEncryption() {
    }

    static boolean isEncrypted(byte[] prefix) {
        // A shorter prefix cannot hold the magic, and this check keeps the range comparison below
        // within bounds.
        if (prefix.length < MAGIC.length) {
            return false;
        }
        // Only the first MAGIC.length bytes are compared; any further prefix bytes are ignored.
        return Arrays.equals(prefix, 0, MAGIC.length, MAGIC, 0, MAGIC.length);
    }

    static OutputStream encrypt(OutputStream output, String password)
        throws IOException {
        byte[] salt = randomBytes(SALT_LENGTH);
        byte[] iv = randomBytes(IV_LENGTH);
        byte[] header = header(ITERATIONS, salt, iv);
        // The header is emitted in clear before any ciphertext. The caller must close the returned
        // stream so the final block and GCM tag are written.
        output.write(header);
        Cipher cipher = initCipher(Cipher.ENCRYPT_MODE, password, header, salt, iv, ITERATIONS);
        return new CipherOutputStream(output, cipher);
    }

    static InputStream decrypt(InputStream input, byte[] header, String password)
        throws IOException {
        // The view starts after the magic, which is not rechecked here. The header must hold at
        // least HEADER_LENGTH bytes, and input must be positioned just past them.
        ByteBuffer buffer = ByteBuffer.wrap(header, MAGIC.length, HEADER_LENGTH - MAGIC.length);
        int iterations = buffer.getInt();
        if (iterations < MIN_ITERATIONS || iterations > MAX_ITERATIONS) {
            throw new IOException("Unsupported backup encryption parameters.");
        }
        byte[] salt = new byte[SALT_LENGTH];
        buffer.get(salt);
        byte[] iv = new byte[IV_LENGTH];
        buffer.get(iv);
        Cipher cipher =
            initCipher(Cipher.DECRYPT_MODE, password, header, salt, iv, iterations);
        return new CipherInputStream(input, cipher);
    }

    private static byte[] header(int iterations, byte[] salt, byte[] iv) {
        return ByteBuffer.allocate(HEADER_LENGTH)
            .put(MAGIC)
            .putInt(iterations)
            .put(salt)
            .put(iv)
            .array();
    }

    private static Cipher initCipher(int mode, String password, byte[] header,
        byte[] salt, byte[] iv, int iterations)
        throws IOException {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM);
            PBEKeySpec keySpec =
                new PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH);
            byte[] keyBytes;
            try {
                keyBytes = factory.generateSecret(keySpec).getEncoded();
            } finally {
                // Clears the password copy held by the spec even if derivation throws.
                keySpec.clearPassword();
            }
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(mode, new SecretKeySpec(keyBytes, "AES"),
                    new GCMParameterSpec(TAG_LENGTH_BITS, iv));
                // The header is authenticated as additional data so it cannot be altered.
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

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
