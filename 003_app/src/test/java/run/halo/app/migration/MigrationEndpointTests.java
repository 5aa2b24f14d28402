/*
 * Drives the console migration API over HTTP against an in-memory H2 database and a temporary work
 * directory. It covers creating backups with or without a password, listing them, fetching one by
 * name, downloading, restoring from a multipart upload or raw bytes, and deleting. Each test signs
 * in as the admin first, then uses the helpers createBackup, download, restore and putConfigMap;
 * all but restore assert their expected status themselves. The static workDir and the database
 * live as long as the shared context, so backups from one test stay visible to the others and list
 * checks use contains rather than exact lists.
 */
package run.halo.app.migration;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webtestclient.autoconfigure.AutoConfigureWebTestClient;
import org.springframework.http.ContentDisposition;
import org.springframework.http.MediaType;
import org.springframework.http.client.MultipartBodyBuilder;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.reactive.server.WebTestClient;
import org.springframework.web.reactive.function.BodyInserters;

import run.halo.app.TestSupport;

@SpringBootTest(properties = {"spring.r2dbc.url=r2dbc:h2:mem:///migration;DB_CLOSE_DELAY=-1",
    "halo.security.initializer.super-admin-password=admin-secret"})
@AutoConfigureWebTestClient
class MigrationEndpointTests {

    // Prefix of every migration route; the configmap routes under /api/v1alpha1 are used only to
    // create, delete and look up test data.
    static final String API = "/apis/api.console.halo.run/v1alpha1";

    // Static because the dynamic property source that sets it must be static and runs before the
    // context starts; tests read it to inspect files the server writes there.
    static Path workDir;

    @Autowired
    WebTestClient webClient;

    @BeforeEach
    void signInAsAdmin() {
        // Replaces the injected client before each test with one built by TestSupport.as from the
        // admin name and the super-admin password given in the class properties.
        webClient = TestSupport.as(webClient, "admin", "admin-secret");
    }

    @DynamicPropertySource
    static void workDir(DynamicPropertyRegistry registry) throws IOException {
        // The server uses this folder as its work directory, so backups land in its backups
        // subfolder, as the cleanup test checks.
        workDir = Files.createTempDirectory("migration-tests");
        registry.add("halo.work-dir", workDir::toString);
    }

    @Test
    void backupsAreCreatedListedAndLookedUp() {
        // A null password sends no request body, giving an unencrypted backup.
        var plain = createBackup(null);
        var encrypted = createBackup("secret");
        assertThat(plain.size()).isPositive();
        // The encrypted backup also keeps the .zip extension on its file name.
        assertThat(encrypted.filename()).isEqualTo(encrypted.name() + ".zip");

        webClient.get().uri(API + "/backups").exchange().expectStatus().isOk()
            .expectBodyList(BackupFile.class).value(files -> assertThat(files)
                .extracting(BackupFile::name).contains(plain.name(), encrypted.name()));
        webClient.get().uri(API + "/backups/{name}", encrypted.name()).exchange()
            .expectStatus().isOk()
            .expectBody(BackupFile.class).isEqualTo(encrypted);
        // An unknown backup name answers 404, not an empty body.
        webClient.get().uri(API + "/backups/none").exchange().expectStatus().isNotFound();
    }

    @Test
    void backupIsDownloaded() throws IOException {
        // The configmap exists before the backup is taken, so the archive must hold its entry.
        putConfigMap("downloaded");
        var backup = createBackup(null);

        var bytes = download(backup);
        var names = new ArrayList<String>();
        try (var zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // getNextEntry returns null after the last entry, which ends the loop.
            for (var entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
            }
        }
        // The archive stores extensions under extensions/<group>/<plural>/<name>, and it must
        // leave out the index snapshot and the backups folder, so one backup never nests the ones
        // made before it.
        assertThat(names).contains("extensions/registry/configmaps/downloaded")
            .noneMatch(name -> name.startsWith("extensions/system/index-snapshot")
                || name.startsWith("workdir/backups"));
        webClient.get().uri(API + "/backups/none/download").exchange()
            .expectStatus().isNotFound();
    }

    @Test
    void restoreBringsBackTheBackedUpData() throws IOException {
        // Snapshot state: the configmap and the work file both exist before the backup.
        putConfigMap("kept");
        Files.writeString(workDir.resolve("note.txt"), "before");
        var backup = download(createBackup(null));
        // Each later step changes what was backed up: one row deleted, one added, one file
        // rewritten. The restore has to undo all three.
        webClient.delete().uri("/api/v1alpha1/configmaps/kept").exchange()
            .expectStatus().isOk();
        putConfigMap("later");
        Files.writeString(workDir.resolve("note.txt"), "after");

        var multipart = new MultipartBodyBuilder();
        // The upload goes in a multipart part named file.
        multipart.part("file", backup).filename("backup.zip");
        webClient.post().uri(API + "/restorations")
            .body(BodyInserters.fromMultipartData(multipart.build()))
            .exchange().expectStatus().isNoContent();

        // A row created after the backup is gone, and the deleted one is back.
        webClient.get().uri("/api/v1alpha1/configmaps/later").exchange()
            .expectStatus().isNotFound();
        // Checked through the list call as well, which reads the indices rather than the rows.
        webClient.get().uri("/api/v1alpha1/configmaps/kept").exchange().expectStatus().isOk();
        // The list is answered by the indices, so they must match the restored rows.
        webClient.get().uri("/api/v1alpha1/configmaps").exchange().expectStatus().isOk()
            .expectBody()
            .jsonPath("$.items[?(@.metadata.name == 'kept')]").exists()
            .jsonPath("$.items[?(@.metadata.name == 'later')]").doesNotExist();
        // Files in the work directory are rolled back too, not only database rows.
        assertThat(Files.readString(workDir.resolve("note.txt"))).isEqualTo("before");
    }

    @Test
    void encryptedBackupNeedsItsPassword() {
        // Data from before the backup and data added after it let the test tell a restore from no
        // restore.
        putConfigMap("sealed");
        var backup = download(createBackup("secret"));
        putConfigMap("unsealed");
        // An encrypted download starts with this eight-byte ASCII marker instead of a zip header.
        assertThat(new String(backup, 0, 8, StandardCharsets.US_ASCII)).isEqualTo("HALOENC1");

        // Both a missing and a wrong password answer 400.
        restore(backup, null).expectStatus().isBadRequest();
        restore(backup, "wrong").expectStatus().isBadRequest();
        // After the failed restores the newer configmap is still present, so a failure leaves
        // current data untouched.
        webClient.get().uri("/api/v1alpha1/configmaps/unsealed").exchange()
            .expectStatus().isOk();

        // Only the right password restores, removing the newer row and bringing back the older
        // one.
        restore(backup, "secret").expectStatus().isNoContent();
        webClient.get().uri("/api/v1alpha1/configmaps/unsealed").exchange()
            .expectStatus().isNotFound();
        webClient.get().uri("/api/v1alpha1/configmaps/sealed").exchange().expectStatus().isOk();
    }

    @Test
    void cleanupRemovesTheBackupFile() {
        var backup = createBackup(null);
        // The file name from the API maps directly to a file in the backups folder.
        assertThat(workDir.resolve("backups").resolve(backup.filename())).exists();

        webClient.delete().uri(API + "/backups/{name}", backup.name())
            .exchange().expectStatus().isNoContent();

        // Deleting removes both the file on disk and the API entry.
        assertThat(workDir.resolve("backups").resolve(backup.filename())).doesNotExist();
        webClient.get().uri(API + "/backups/{name}", backup.name()).exchange()
            .expectStatus().isNotFound();
    }

    // Posts to the backups route with an optional password body and returns the BackupFile
    // metadata the server sends back.
    BackupFile createBackup(String password) {
        var request = webClient.post().uri(API + "/backups");
        if (password != null) {
            request.bodyValue(Map.of("password", password));
        }
        return request.exchange().expectStatus().isOk()
            .expectBody(BackupFile.class).returnResult().getResponseBody();
    }

    // Also checks that the download is sent as an attachment named after the backup's filename.
    byte[] download(BackupFile backup) {
        return webClient.get().uri(API + "/backups/{name}/download", backup.name()).exchange()
            .expectStatus().isOk()
            .expectHeader().contentDisposition(
                ContentDisposition.attachment().filename(backup.filename()).build())
            .expectBody(byte[].class).returnResult().getResponseBody();
    }

    // Sends the backup as raw octet-stream bytes rather than multipart. The password query
    // parameter is added only when non-null, through Optional.ofNullable. Callers assert the
    // status themselves.
    WebTestClient.ResponseSpec restore(byte[] backup, String password) {
        return webClient.post()
            .uri(uri -> uri.path(API + "/restorations").queryParamIfPresent("password",
                Optional.ofNullable(password)).build())
            .contentType(MediaType.APPLICATION_OCTET_STREAM).bodyValue(backup).exchange();
    }

    // Creates a configmap with one data entry and expects 200.
    void putConfigMap(String name) {
        webClient.post().uri("/api/v1alpha1/configmaps")
            .bodyValue(Map.of("metadata", Map.of("name", name), "data", Map.of("k", "v")))
            .exchange().expectStatus().isOk();
    }
}
