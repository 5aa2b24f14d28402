/*
 * Declares the backup lifecycle operations (create, download, restore from streamed bytes, clean
 * up, list and look up backup files) as reactive calls.
 */
package run.halo.app.migration;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.core.io.Resource;
import org.springframework.core.io.buffer.DataBuffer;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MigrationService {

    Mono<Void> backup(Backup backup);

    Mono<Resource> download(Backup backup);

    /**
     * The password is nullable, so restore is expected to accept content with no password given.
     */
    Mono<Void> restore(Publisher<DataBuffer> content, @Nullable String password);

    Mono<Void> cleanup(Backup backup);

    Flux<BackupFile> getBackupFiles();

    Mono<BackupFile> getBackupFile(String backupName);
}
