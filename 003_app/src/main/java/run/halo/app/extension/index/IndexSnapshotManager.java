/*
 * Saves each scheme's in-memory indices to a snapshot file at shutdown and reuses that file when
 * the scheme is next initialized, rebuilding the indices whenever reuse is not possible. Every
 * lifecycle step runs through withFrozen, which holds a freeze gate from the write barrier so that
 * no tracked store write for the type's prefix runs at the same time. A snapshot is reused only
 * when a database row, named by a hash of the prefix, holds the engine identity and the same token
 * that the file carries. initialize reads that row and then deletes it, so each checkpoint is
 * consumed at most once. The barrier's per-prefix state decides whether a save may run, and it
 * records the failures that must force a rebuild. The database is shut down when the context
 * closes, so the checkpoint rows and every answered write are on disk when the process exits.
 */
package run.halo.app.extension.index;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.SmartLifecycle;
import org.springframework.context.event.EventListener;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.r2dbc.core.DatabaseClient;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionStoreUtil;
import run.halo.app.extension.Scheme;
import run.halo.app.extension.SchemeManager;
import run.halo.app.extension.store.ExtensionStore;
import run.halo.app.extension.store.ExtensionStoreRepository;
import run.halo.app.infra.InitializationPhase;

/** Persists index snapshots that can be reused after a clean shutdown. */
@Slf4j
public class IndexSnapshotManager implements ApplicationContextAware, SmartLifecycle,
    DisposableBean {
    public static final String CHECKPOINT_PREFIX = "/system/index-snapshot";
    /**
     * Checkpoint rows are named with this prefix plus the hex SHA-256 of the type's store-name
     * prefix, as built by checkpointName.
     */
    private static final String TYPE_CHECKPOINT_PREFIX = "/system/index-snapshots/";
    /**
     * Written into every checkpoint's identity, so a checkpoint saved with a different value fails
     * restore and the indices are rebuilt instead.
     */
    static final String ENGINE_VERSION = "2";
    /**
     * Bounds each blocking repository call and also the wait in freeze for in-flight writes to
     * drain.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(30);
    private final Path directory;
    private final ExtensionStoreRepository repository;
    private final IndexSnapshotWriteBarrier writes;
    private final IndexEngine engine;
    private final ObjectProvider<SchemeManager> schemes;
    private final DatabaseClient database;
    private ApplicationContext applicationContext;
    /**
     * Set only by the ready event of this manager's own context; stop saves snapshots only after
     * it is set, so a shutdown during startup writes none.
     */
    private volatile boolean ready;
    private volatile boolean running;

    public IndexSnapshotManager(Path workDir, ExtensionStoreRepository repository,
        IndexSnapshotWriteBarrier writes, IndexEngine engine,
        ObjectProvider<SchemeManager> schemes, DatabaseClient database) {
        // One snapshot file per extension type lives under workDir/indices/snapshots.
        this.directory = workDir.resolve("indices").resolve("snapshots");
        this.repository = repository;
        this.writes = writes;
        this.engine = engine;
        this.schemes = schemes;
        this.database = database;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @EventListener(ApplicationReadyEvent.class)
    public void onApplicationEvent(ApplicationEvent event) {
        // The identity check ignores ready events that come from any other application context.
        if (event instanceof ApplicationReadyEvent ready
            && ready.getApplicationContext() == applicationContext) {
            this.ready = true;
        }
    }

    @Override
    public void start() {
        this.running = true;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getPhase() {
        // The phase is one below the controllers' phase, and Spring stops higher phases first, so
        // snapshots are taken after the controllers have stopped.
        return InitializationPhase.CONTROLLERS.getPhase() - 1;
    }

    @Override
    public void stop() {
        try {
            if (ready) {
                saveOnShutdown();
            }
        } finally {
            // running is cleared even when saving throws.
            running = false;
        }
    }

    @Override
    public void destroy() {
        // Runs when the context closes, after every lifecycle has stopped and the snapshot is
        // saved, and before the connection pool is disposed.
        database.sql("SHUTDOWN").then().block(TIMEOUT);
    }

    /** Builds or restores indices while no matching transaction can modify them. */
    public void initialize(Scheme scheme, Runnable rebuild) {
        var prefix = ExtensionStoreUtil.buildStoreNamePrefix(scheme);
        withFrozen(prefix, () -> {
            // The row is read and then deleted before any restore is attempted, so a snapshot can
            // be used at most once; if the process dies after this point, the next start finds no
            // row and rebuilds.
            var saved = repository.findById(checkpointName(prefix)).block(TIMEOUT);
            repository.deleteById(checkpointName(prefix)).block(TIMEOUT);
            // Rebuilds when a reason is recorded against the prefix, when there is no row, or when
            // restore rejects the snapshot; short-circuiting means restore runs only when the
            // first two checks pass.
            if (!writes.isReusable(prefix) || saved == null || !restore(scheme, saved)) {
                rebuild.run();
            } else {
                log.info("Restored indices for type {} from clean shutdown snapshot",
                    scheme.type().getName());
            }
            // Marks the prefix initialized and consumed and clears its reason, which is what later
            // allows save to write a new snapshot.
            writes.initialized(prefix);
        });
    }

    private boolean restore(Scheme scheme, ExtensionStore saved) {
        // Row data has the form identity, newline, token, and the limit of 2 keeps any later
        // newlines inside the token part; an empty row such as a fresh reservation splits into one
        // token and is rejected.
        var tokens = new String(saved.getData(), StandardCharsets.UTF_8).split("\n", 2);
        if (tokens.length != 2 || !identity(scheme).equals(tokens[0])) {
            return false;
        }
        // The file must carry the same token as the row, so a file written by a different save is
        // rejected.
        try (InputStream input = Files.newInputStream(snapshotFile(scheme.type()))) {
            var snapshot = IndexSnapshotCodec.read(input);
            return tokens[1].equals(snapshot.checkpoint())
                && engine.getIndicesManager().get(scheme.type()).restore(snapshot);
        } catch (RuntimeException | IOException e) {
            log.warn("Cannot restore snapshot for {}; rebuilding indices", scheme.type().getName(),
                e);
            return false;
        }
    }

    /** Saves the indices and then runs the removal while writes for the type are frozen. */
    public void unregister(Scheme scheme, Runnable remove) {
        var prefix = ExtensionStoreUtil.buildStoreNamePrefix(scheme);
        withFrozen(prefix, () -> {
            // The save runs before remove, so the dump is taken while the type's indices still
            // exist.
            save(scheme, prefix);
            remove.run();
        });
    }

    void saveOnShutdown() {
        // Synchronizes on the scheme manager while iterating its schemes; each scheme is frozen
        // and saved on its own, and a failure for one is only logged, so the remaining schemes are
        // still saved.
        var manager = schemes.getObject();
        synchronized (manager) {
            for (var scheme : manager.schemes()) {
                var prefix = ExtensionStoreUtil.buildStoreNamePrefix(scheme);
                try {
                    withFrozen(prefix, () -> save(scheme, prefix));
                } catch (RuntimeException e) {
                    log.warn("Could not capture index snapshot for {}", scheme.type().getName(), e);
                }
            }
        }
    }

    private void save(Scheme scheme, String prefix) {
        // Skips prefixes that were not initialized in this run or that have a recorded reason, and
        // logs that reason.
        if (!writes.isInitialized(prefix) || !writes.isReusable(prefix)) {
            log.info("Skipping index snapshot for {}: {}", scheme.type().getName(),
                writes.reason(prefix));
            return;
        }
        // hasCheckpoint is true after a publication until the next committed tracked write, so the
        // existing file and row are still current and are left untouched.
        if (writes.hasCheckpoint(prefix)) {
            return;
        }
        try {
            // A fresh random token ties this file to the row published below.
            var token = UUID.randomUUID().toString();
            var snapshot = engine.getIndicesManager().get(scheme.type()).dump();
            // The file is written before any row exists; a file without a matching row is never
            // restored.
            write(scheme.type(), new IndicesSnapshot(token, snapshot.indices()));
            // A reason recorded while dumping or writing, such as the global invalidate, stops
            // publication; the file then stays on disk with no row.
            if (!writes.isReusable(prefix)) {
                return;
            }
            // From here on, later store writes must delete the checkpoint before changing data.
            writes.checkpointPublicationStarted(prefix);
            // Inserts an empty row to claim the name; if the row already exists, the
            // DuplicateKeyException becomes a read of that row, which is then overwritten with the
            // identity and the token.
            var reserved = repository.save(new ExtensionStore(checkpointName(prefix), new byte[0]))
                .onErrorResume(DuplicateKeyException.class,
                    e -> repository.findById(checkpointName(prefix)))
                .block(TIMEOUT);
            if (reserved == null) {
                throw new IllegalStateException("Checkpoint reservation returned no row");
            }
            reserved.setData((identity(scheme) + "\n" + token)
                .getBytes(StandardCharsets.UTF_8));
            repository.save(reserved).block(TIMEOUT);
            log.info("Saved clean shutdown index snapshot checkpoint for {}",
                scheme.type().getName());
        } catch (Exception e) {
            // The checkpoint may be partly published, so the snapshot can no longer be trusted.
            writes.invalidate(prefix, "snapshot persistence failed");
            log.warn("Failed to save index snapshot for {}; checkpoint publication may be "
                    + "incomplete",
                scheme.type().getName(), e);
        }
    }

    /**
     * Freezing blocks new tracked writes under the prefix and waits up to TIMEOUT for active ones,
     * and try-with-resources unfreezes even on failure. Any failure, including a refused freeze,
     * records a reason so the prefix's snapshot is not reused, then rethrows; an interrupt
     * restores the thread's flag and is rethrown as IllegalStateException.
     */
    private void withFrozen(String prefix, Runnable operation) {
        try (var ignored = writes.freeze(prefix, TIMEOUT)) {
            operation.run();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            writes.invalidate(prefix, "interrupted while draining writes");
            throw new IllegalStateException("Interrupted index lifecycle for " + prefix, e);
        } catch (RuntimeException e) {
            writes.invalidate(prefix, "index lifecycle failed");
            throw e;
        }
    }

    /**
     * Gives the engine version, the type's class name and its group-version-kind joined by '|'; a
     * change to any of the three makes older checkpoints fail restore.
     */
    private static String identity(Scheme scheme) {
        return ENGINE_VERSION + "|" + scheme.type().getName() + "|"
            + scheme.groupVersionKind();
    }

    /**
     * Hashing gives a fixed-length row name, 64 hex characters after the prefix, for a prefix of
     * any length; the barrier uses the same function to delete the checkpoints of a store name's
     * parent paths.
     */
    static String checkpointName(String prefix) {
        try {
            return TYPE_CHECKPOINT_PREFIX + HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256")
                    .digest(prefix.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void write(Class<? extends Extension> type, IndicesSnapshot snapshot)
        throws IOException {
        Files.createDirectories(directory);
        var file = snapshotFile(type);
        // Removes temporary files left by earlier interrupted writes for this type; only regular
        // files and symlinks (not followed) are deleted, and any failure here is only logged.
        try (var leftovers = Files.newDirectoryStream(directory, file.getFileName() + "*.tmp")) {
            for (var leftover : leftovers) {
                if (Files.isRegularFile(leftover, LinkOption.NOFOLLOW_LINKS)
                    || Files.isSymbolicLink(leftover)) {
                    try {
                        Files.deleteIfExists(leftover);
                    } catch (IOException e) {
                        log.debug("Cannot remove abandoned snapshot temporary file {}", leftover, e);
                    }
                }
            }
        } catch (IOException e) {
            log.debug("Cannot scan abandoned snapshot temporary files for {}", type.getName(), e);
        }
        // The temporary file is created in the same directory and then moved atomically over the
        // target, so a reader sees either the old complete file or the new one.
        var temporary = Files.createTempFile(directory, file.getFileName() + ".", ".tmp");
        try {
            try (var output = Files.newOutputStream(temporary)) {
                IndexSnapshotCodec.write(snapshot, output);
            }
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // After a successful move the temporary path no longer exists, so this deletes
            // something only when writing or moving failed.
            Files.deleteIfExists(temporary);
        }
    }

    private Path snapshotFile(Class<? extends Extension> type) {
        return directory.resolve(type.getName() + ".snapshot.gz");
    }
}
