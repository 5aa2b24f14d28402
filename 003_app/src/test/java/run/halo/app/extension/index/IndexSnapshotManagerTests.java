/*
 * Starts the whole application several times over copies of one work directory to check when an
 * on-disk index snapshot is reused or rebuilt, and that a frozen key prefix blocks writes. The
 * first test writes one ConfigMap through the extension client and another straight into
 * ExtensionStoreRepository, then stops, copies the directory and starts again. Whether the direct
 * row shows up in a list tells a reused snapshot from a rebuild. Each start uses a random port and
 * its own work dir, and try-with-resources closes each context before the directory is copied, so
 * whatever the stop writes is included in the copy.
 */
package run.halo.app.extension.index;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.domain.Sort;

import run.halo.app.Application;
import run.halo.app.extension.ConfigMap;
import run.halo.app.extension.ListOptions;
import run.halo.app.extension.Metadata;
import run.halo.app.extension.ReactiveExtensionClient;
import run.halo.app.extension.store.ExtensionStore;
import run.halo.app.extension.store.ExtensionStoreRepository;

class IndexSnapshotManagerTests {

    @TempDir
    Path workDir;

    @Test
    void snapshotIsReusedAfterCleanShutdownAndRebuiltAfterUntrackedWrite() throws IOException {
        var first = workDir.resolve("first");
        try (var context = start(first)) {
            // a goes through the client, so the indices know it and the snapshot written at the
            // stop includes it.
            create(context, "a");
            // A row written past the client and the barrier: the indices never learn of it.
            var repository = context.getBean(ExtensionStoreRepository.class);
            repository.save(row("b")).block();
        }
        // The clean stop leaves a gzip snapshot for ConfigMap, named after its class, under
        // indices/snapshots in the work dir.
        assertThat(first.resolve("indices/snapshots/" + ConfigMap.class.getName()
            + ".snapshot.gz")).exists();

        // Each next start sees only what the stop left on disk: a copy of the work dir.
        var second = copy(first, workDir.resolve("second"));
        try (var context = start(second)) {
            // Reused: a rebuild would have read row b.
            assertThat(names(context)).containsExactly("a");
            // A store write outside an indexed transaction forbids the next reuse.
            var repository = context.getBean(ExtensionStoreRepository.class);
            // track takes the row's key, the repository and a supplier of the save; b and c both
            // appearing in the third start depends on this recorded write forcing a rebuild there.
            context.getBean(IndexSnapshotWriteBarrier.class).track("/registry/configmaps/c",
                repository, () -> repository.save(row("c"))).block();
        }

        try (var context = start(copy(second, workDir.resolve("third")))) {
            // The rebuild reads the stored rows, so b and c appear beside a, sorted by name.
            assertThat(names(context)).containsExactly("a", "b", "c");
        }
    }

    @Test
    void frozenPrefixRefusesWrites() throws Exception {
        try (var context = start(workDir)) {
            var barrier = context.getBean(IndexSnapshotWriteBarrier.class);
            // freeze is given the ConfigMap key prefix and a five-second duration, and returns a
            // closeable that the try closes once the assertion has run.
            try (var ignored = barrier.freeze("/registry/configmaps", Duration.ofSeconds(5))) {
                // A create under the frozen prefix fails with IllegalStateException.
                assertThatThrownBy(() -> create(context, "frozen"))
                    .isInstanceOf(IllegalStateException.class);
            }
            // Once the freeze is closed the same kind of create succeeds, and names lists only
            // thawed, so the refused create stored nothing.
            create(context, "thawed");
            assertThat(names(context)).containsExactly("thawed");
        }
    }

    /** Starts the program on the H2 file database it opens under its work dir. */
    private static ConfigurableApplicationContext start(Path dir) {
        // Port 0 lets each start take a free port, and the work dir argument decides where the
        // database and the snapshots are kept.
        return new SpringApplicationBuilder(Application.class).run(
            "--server.port=0", "--halo.work-dir=" + dir);
    }

    private static Path copy(Path from, Path to) throws IOException {
        // Files.walk visits each directory before its contents and starts with from itself, which
        // relativizes to an empty path and so creates to; every target directory therefore exists
        // before files are copied into it.
        try (var files = Files.walk(from)) {
            for (var file : (Iterable<Path>) files::iterator) {
                Files.copy(file, to.resolve(from.relativize(file).toString()));
            }
        }
        return to;
    }

    private static void create(ConfigurableApplicationContext context, String name) {
        var configMap = new ConfigMap();
        configMap.setMetadata(new Metadata());
        configMap.getMetadata().setName(name);
        context.getBean(ReactiveExtensionClient.class).create(configMap).block();
    }

    /**
     * Lists all ConfigMaps with no conditions, sorted by metadata.name, so the assertions can use
     * containsExactly.
     */
    private static List<String> names(ConfigurableApplicationContext context) {
        return context.getBean(ReactiveExtensionClient.class)
            .listAll(ConfigMap.class, new ListOptions(), Sort.by("metadata.name"))
            .map(configMap -> configMap.getMetadata().getName())
            .collectList().block();
    }

    private static ExtensionStore row(String name) {
        // Builds a raw store row keyed /registry/configmaps/<name> whose value is UTF-8 JSON with
        // only apiVersion, kind and a name, and it never passes through the extension client.
        return new ExtensionStore("/registry/configmaps/" + name,
            ("{\"apiVersion\":\"v1alpha1\",\"kind\":\"ConfigMap\",\"metadata\":{\"name\":\""
                + name + "\"}}").getBytes(StandardCharsets.UTF_8));
    }
}
