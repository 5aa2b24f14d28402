/*
 * Backs up and restores the application's data: a zip of the extension store's rows (without the
 * index checkpoint rows) and of the work directory's files (without the backups folder and the
 * running H2 database), written to <work-dir>/backups/<name>.zip, through BackupEncryption when
 * the backup has a password. Restore reads the whole backup before it changes anything, so a
 * wrong password or a changed byte refuses it; it then replaces every row, writes the files back
 * and rebuilds the indices of every registered kind from the restored rows.
 */
package run.halo.app.migration.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.jspecify.annotations.Nullable;
import org.reactivestreams.Publisher;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.core.io.buffer.DataBufferUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.core.scheduler.Schedulers;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionConverter;
import run.halo.app.extension.ExtensionStoreUtil;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.index.IndexEngine;
import run.halo.app.extension.index.IndexSnapshot;
import run.halo.app.extension.index.IndexSnapshotManager;
import run.halo.app.extension.index.IndexSnapshotWriteBarrier;
import run.halo.app.extension.index.IndicesSnapshot;
import run.halo.app.extension.store.ExtensionStore;
import run.halo.app.extension.store.ExtensionStoreRepository;
import run.halo.app.migration.Backup;
import run.halo.app.migration.BackupFile;
import run.halo.app.migration.MigrationService;

@Service
public class MigrationServiceImpl implements MigrationService {

    /**
     * backupFile appends this suffix and toBackupFile strips it. getBackupFiles lists only files
     * that end with it.
     */
    private static final String SUFFIX = ".zip";

    /** Zip entry folders: extensions + store name (which starts with "/"), workdir/ + path. */
    private static final String EXTENSIONS = "extensions";

    /**
     * The trailing slash is part of the prefix, so an entry such as "workdir/themes/a.css"
     * restores as "themes/a.css".
     */
    private static final String WORK_DIR = "workdir/";

    private final ExtensionStoreRepository repository;

    /**
     * invalidateAll is awaited before any row is deleted during a restore.
     */
    private final IndexSnapshotWriteBarrier barrier;

    private final TransactionalOperator transactionalOperator;

    private final SchemeManager schemeManager;

    private final IndexEngine indexEngine;

    private final ExtensionConverter converter;

    private final Path workDir;

    private final Path backupsDir;

    /** Path of the running H2 file database without its suffixes; null when not a file one. */
    private final @Nullable String databasePath;

    public MigrationServiceImpl(ExtensionStoreRepository repository,
        IndexSnapshotWriteBarrier barrier, TransactionalOperator transactionalOperator,
        SchemeManager schemeManager, IndexEngine indexEngine, ExtensionConverter converter,
        @Value("${halo.work-dir}") Path workDir, @Value("${spring.r2dbc.url:}") String url) {
        this.repository = repository;
        this.barrier = barrier;
        this.transactionalOperator = transactionalOperator;
        this.schemeManager = schemeManager;
        this.indexEngine = indexEngine;
        this.converter = converter;
        // The path is made absolute and normalized so the startsWith checks in kept, writeFile and
        // backupFile compare paths of the same form.
        this.workDir = workDir.toAbsolutePath().normalize();
        this.backupsDir = this.workDir.resolve("backups");
        // The 6 is the length of ":file:". Example: "r2dbc:h2:file:/srv/db/main;MODE=X" gives
        // "/srv/db/main". A URL without ":file:", including the empty default, gives null.
        var file = url.indexOf(":file:");
        this.databasePath = file < 0 ? null : Path.of(url.substring(file + 6).split(";")[0])
            .toAbsolutePath().normalize().toString();
    }

    @Override
    public Mono<Void> backup(Backup backup) {
        // Checkpoint rows are left out because restore rebuilds the indices anyway. All rows are
        // collected in memory, then the blocking zip writing moves to boundedElastic. An
        // UncheckedIOException from write fails the returned Mono.
        return repository.findAll()
            .filter(row -> !row.getName().startsWith(IndexSnapshotManager.CHECKPOINT_PREFIX))
            .collectList()
            .publishOn(Schedulers.boundedElastic())
            .doOnNext(rows -> write(backup, rows))
            .then();
    }

    private void write(Backup backup, List<ExtensionStore> rows) {
        // backupFile refuses a name that would leave the backups folder before anything is
        // created.
        var file = backupFile(backup.name());
        try {
            Files.createDirectories(backupsDir);
            // The file stream is wrapped by the encryption stream when there is a password.
            // Closing the zip at the end of the try closes the stream it wraps.
            OutputStream output = Files.newOutputStream(file);
            if (StringUtils.hasText(backup.password())) {
                output = BackupEncryption.encrypt(output, backup.password());
            }
            try (var zip = new ZipOutputStream(output); var files = Files.walk(workDir)) {
                for (var row : rows) {
                    // Row names begin with "/", so row "/a/b" becomes entry "extensions/a/b". read
                    // strips "extensions" and gets "/a/b" back.
                    zip.putNextEntry(new ZipEntry(EXTENSIONS + row.getName()));
                    zip.write(row.getData());
                }
                // The cast to Iterable lets a plain loop drive the walk, so Files.copy may throw
                // IOException, which a lambda could not. Files.walk also yields folders; kept
                // drops them.
                for (var path : (Iterable<Path>) files.filter(this::kept)::iterator) {
                    zip.putNextEntry(new ZipEntry(WORK_DIR + workDir.relativize(path)));
                    Files.copy(path, zip);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private boolean kept(Path path) {
        // The database check is a string prefix, so every file of the running database is skipped,
        // for example "main.mv.db" and "main.trace.db" next to "/srv/db/main". Skipping the
        // backups folder keeps old backups out of new ones.
        return Files.isRegularFile(path) && !path.startsWith(backupsDir)
            && (databasePath == null || !path.toString().startsWith(databasePath));
    }

    @Override
    public Mono<Resource> download(Backup backup) {
        // The supplier defers the name check to subscription. A name without a regular file gives
        // an empty Mono, which the endpoint turns into 404.
        return Mono.fromSupplier(() -> backupFile(backup.name()))
            .filter(Files::isRegularFile)
            .map(FileSystemResource::new);
    }

    @Override
    public Mono<Void> restore(Publisher<DataBuffer> content, @Nullable String password) {
        return Mono.fromCallable(() -> {
                // This input stream blocks while it waits for buffers, requesting 16 at a time, so
                // read runs on boundedElastic. replace starts only after the whole backup has been
                // read.
                try (var input = DataBufferUtils.subscriberInputStream(content, 16)) {
                    return read(input, password);
                }
            })
            .subscribeOn(Schedulers.boundedElastic())
            .flatMap(this::replace);
    }

    private Restored read(InputStream input, @Nullable String password) throws IOException {
        // readNBytes returns fewer bytes when the input is shorter than the header.
        var header = input.readNBytes(BackupEncryption.HEADER_LENGTH);
        var encrypted = BackupEncryption.isEncrypted(header);
        // This 400 is raised before the try, so it is not turned into the wrong-password message.
        if (encrypted && !StringUtils.hasText(password)) {
            throw new ServerWebInputException("The backup is encrypted; a password is required.");
        }
        var restored = new Restored(new ArrayList<>(), new LinkedHashMap<>());
        try {
            // An unencrypted backup gets its already-consumed header bytes put back in front, so
            // the zip reader sees the archive from its first byte.
            input = encrypted ? BackupEncryption.decrypt(input, header, password)
                : new SequenceInputStream(new ByteArrayInputStream(header), input);
            var zip = new ZipInputStream(input);
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                // Entries outside the two folders are ignored. The substring keeps the row name's
                // leading "/".
                if (entry.getName().startsWith(EXTENSIONS + "/")) {
                    restored.rows().add(new ExtensionStore(
                        entry.getName().substring(EXTENSIONS.length()), zip.readAllBytes()));
                } else if (entry.getName().startsWith(WORK_DIR)) {
                    // If two entries have the same path, the later one wins.
                    restored.files().put(entry.getName().substring(WORK_DIR.length()),
                        zip.readAllBytes());
                }
            }
            // The zip ends before the stream does; reading on to the end checks the GCM tag.
            input.transferTo(OutputStream.nullOutputStream());
        } catch (IOException e) {
            // Every read failure, including a ZipException from a corrupt archive, becomes a 400
            // that names both likely causes.
            throw new ServerWebInputException(
                "The backup cannot be read: wrong password or damaged file.", null, e);
        }
        return restored;
    }

    private Mono<Void> replace(Restored restored) {
        // The steps run in order. The barrier is invalidated first. Then the delete and the
        // inserts share one transaction, so a failed insert rolls the deletion back. The files are
        // written after the commit on boundedElastic. Finally, concatMap rebuilds one kind at a
        // time.
        return barrier.invalidateAll()
            .then(repository.deleteAll()
                .thenMany(repository.saveAll(restored.rows()))
                .as(transactionalOperator::transactional)
                .then())
            .then(Mono.fromRunnable(() -> restored.files().forEach(this::writeFile))
                .subscribeOn(Schedulers.boundedElastic()))
            .thenMany(Flux.fromIterable(schemeManager.schemes()))
            .concatMap(scheme -> rebuildIndices(scheme, scheme.type()))
            .then();
    }

    private void writeFile(String name, byte[] data) {
        // An entry such as "../x" normalizes outside the work directory and is silently skipped.
        var target = workDir.resolve(name).normalize();
        if (!target.startsWith(workDir)) {
            return;
        }
        try {
            Files.createDirectories(target.getParent());
            Files.write(target, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Empties the kind's indices, then inserts every restored row of the kind. */
    private <E extends Extension> Mono<Void> rebuildIndices(Scheme scheme, Class<E> type) {
        // The kind is marked as building before its indices are emptied. Each index is restored
        // from an empty snapshot under its own name, which clears its contents and keeps the set
        // of indices.
        var manager = indexEngine.getIndicesManager();
        var indices = manager.get(type);
        manager.markBuilding(type);
        indices.restore(new IndicesSnapshot(indices.dump().indices().stream()
            .map(index -> new IndexSnapshot(index.name(), Map.of()))
            .toList()));
        // The added "/" keeps kinds whose prefix merely starts with this one out of the scan.
        // doFinally marks the kind ready on completion, error or cancellation.
        return repository.findAllByNameStartingWith(
                ExtensionStoreUtil.buildStoreNamePrefix(scheme) + "/")
            .doOnNext(row -> indices.insert(converter.toExtension(type, row)))
            .doFinally(signal -> manager.markReady(type))
            .then();
    }

    @Override
    public Mono<Void> cleanup(Backup backup) {
        // A missing file is not an error. An invalid name fails with 400 from backupFile.
        return Mono.fromCallable(() -> Files.deleteIfExists(backupFile(backup.name())))
            .subscribeOn(Schedulers.boundedElastic())
            .then();
    }

    @Override
    public Flux<BackupFile> getBackupFiles() {
        // The directory check runs at subscription. Flux.using closes the directory listing when
        // the Flux ends. A missing backups folder yields no files, and the rest are sorted newest
        // first.
        return Flux.defer(() -> Files.isDirectory(backupsDir)
                ? Flux.using(() -> Files.list(backupsDir), Flux::fromStream) : Flux.<Path>empty())
            .filter(path -> path.getFileName().toString().endsWith(SUFFIX))
            .map(MigrationServiceImpl::toBackupFile)
            .sort(Comparator.comparing(BackupFile::lastModified).reversed())
            .subscribeOn(Schedulers.boundedElastic());
    }

    @Override
    public Mono<BackupFile> getBackupFile(String backupName) {
        return Mono.fromSupplier(() -> backupFile(backupName))
            .filter(Files::isRegularFile)
            .map(MigrationServiceImpl::toBackupFile);
    }

    private Path backupFile(String name) {
        // Example: "a" resolves to backups/a.zip and passes. "../x" gives workDir/x.zip and
        // "sub/x" gives backups/sub/x.zip, and both are refused because their parent is not the
        // backups folder.
        var file = backupsDir.resolve(name + SUFFIX).normalize();
        if (!backupsDir.equals(file.getParent())) {
            throw new ServerWebInputException("Invalid backup name: " + name);
        }
        return file;
    }

    private static BackupFile toBackupFile(Path path) {
        var filename = path.getFileName().toString();
        var file = path.toFile();
        // "backup-1.zip" gives the name "backup-1". The size and time come from the file at the
        // moment of the call.
        return new BackupFile(filename.substring(0, filename.length() - SUFFIX.length()),
            filename, file.length(), Instant.ofEpochMilli(file.lastModified()));
    }

    /**
     * These are the rows to save and the work-directory-relative paths with their bytes. The whole
     * backup is held in memory until replace finishes.
     */
    private record Restored(List<ExtensionStore> rows, Map<String, byte[]> files) {
    }
}
