/*
 * Reads and writes index snapshots as gzip-compressed JSON.
 */
package run.halo.app.extension.index;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Only the static read and write are offered; no instance can be made.
 */
final class IndexSnapshotCodec {

    private IndexSnapshotCodec() {
    }

    static IndicesSnapshot read(InputStream input) throws IOException {
        // Closing the GZIPInputStream also closes the caller's stream.
        try (var gzip = new GZIPInputStream(input)) {
            return JsonMapper.shared().readValue(gzip, IndicesSnapshot.class);
        } catch (JacksonException e) {
            // Jackson 3 exceptions are unchecked; they are rethrown as IOException so callers
            // handle bad data and I/O failures as one checked type.
            throw new IOException("Malformed index snapshot", e);
        }
    }

    static void write(IndicesSnapshot snapshot, OutputStream output) throws IOException {
        // Closing the gzip stream writes the gzip trailer and closes the caller's stream, so the
        // snapshot is complete only after this block ends.
        try (var gzip = new GZIPOutputStream(output)) {
            JsonMapper.shared().writeValue(gzip, snapshot);
        } catch (JacksonException e) {
            throw new IOException("Cannot write index snapshot", e);
        }
    }
}
