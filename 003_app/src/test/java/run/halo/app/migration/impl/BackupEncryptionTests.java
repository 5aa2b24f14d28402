/*
 * Checks BackupEncryption's file format on byte arrays. encrypt writes DATA under one fixed
 * password through the stream BackupEncryption returns. decrypt reads HEADER_LENGTH bytes itself
 * and hands them, with the rest of the stream, to BackupEncryption.decrypt. The tests inspect or
 * alter header fields and body bytes and expect an IOException on each mismatch.
 */
package run.halo.app.migration.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class BackupEncryptionTests {

    static final byte[] DATA = "rows and files".getBytes(StandardCharsets.UTF_8);

    static byte[] encrypt() throws IOException {
        var output = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the file, so the bytes are read only
        // after the close.
        try (var encrypting = BackupEncryption.encrypt(output, "secret")) {
            encrypting.write(DATA);
        }
        return output.toByteArray();
    }

    static byte[] decrypt(byte[] file) throws IOException {
        var input = new ByteArrayInputStream(file);
        var header = input.readNBytes(BackupEncryption.HEADER_LENGTH);
        try (var decrypting = BackupEncryption.decrypt(input, header, "secret")) {
            return decrypting.readAllBytes();
        }
    }

    @Test
    void headerCarriesMagicAndIterationsAndRoundTrips() throws IOException {
        var file = encrypt();
        // Bytes 8 to 11 hold the iteration count as a big-endian int, which is ByteBuffer's
        // default order.
        assertThat(ByteBuffer.wrap(file, 8, 4).getInt()).isEqualTo(210_000);
        assertThat(BackupEncryption.isEncrypted(file)).isTrue();
        // A seven-byte prefix is too short to hold the eight-byte marker, so it counts as not
        // encrypted.
        assertThat(BackupEncryption.isEncrypted(Arrays.copyOf(file, 7))).isFalse();
        assertThat(BackupEncryption.isEncrypted("PK\3\4 a zip".getBytes())).isFalse();
        // A fresh salt and IV per call.
        assertThat(Arrays.copyOf(encrypt(), 40)).isNotEqualTo(Arrays.copyOf(file, 40));
        assertThat(decrypt(file)).isEqualTo(DATA);
        // A header array longer than HEADER_LENGTH: only its first 40 bytes are authenticated.
        var rest = new ByteArrayInputStream(file, 40, file.length - 40);
        // The stream starts at byte 40 while the header array runs to 44. Decryption still
        // succeeds, so bytes past HEADER_LENGTH in the array are ignored.
        try (var decrypting = BackupEncryption.decrypt(rest, Arrays.copyOf(file, 44), "secret")) {
            assertThat(decrypting.readAllBytes()).isEqualTo(DATA);
        }
    }

    @Test
    void iterationsOutsideTheBoundsAreRefused() throws IOException {
        var file = encrypt();
        // Writes 9,999 over the stored iteration count in place; decryption must refuse it before
        // deriving any key.
        ByteBuffer.wrap(file, 8, 4).putInt(9_999);
        assertThatThrownBy(() -> decrypt(file)).isInstanceOf(IOException.class)
            .hasMessage("Unsupported backup encryption parameters.");
    }

    @Test
    void changedOrTruncatedFilesFailAuthentication() throws IOException {
        var file = encrypt();
        // An IV byte and the first body byte; then a file cut before its tag.
        for (var index : new int[] {30, 40}) {
            var changed = file.clone();
            changed[index] ^= 1;
            assertThatThrownBy(() -> decrypt(changed)).isInstanceOf(IOException.class);
        }
        // Removing the last 16 bytes cuts off the tag, which must fail as well.
        assertThatThrownBy(() -> decrypt(Arrays.copyOf(file, file.length - 16)))
            .isInstanceOf(IOException.class);
    }
}
