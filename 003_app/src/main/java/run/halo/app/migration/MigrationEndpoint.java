/*
 * Console routes of MigrationService: create a backup (optional JSON body {"password"}), list the
 * backup files, look one up, download it, clean it up, and restore from a multipart "file" (with
 * an optional "password" part) or from the request body (with an optional password parameter).
 */
package run.halo.app.migration;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.RandomStringUtils;
import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.core.io.buffer.DataBuffer;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.codec.multipart.FilePart;
import org.springframework.http.codec.multipart.FormFieldPart;
import org.springframework.stereotype.Component;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;

@Component
@RequiredArgsConstructor
public class MigrationEndpoint implements CustomEndpoint {

    /**
     * The pattern gives a 14-digit local timestamp with second resolution.
     */
    private static final DateTimeFormatter NAME_TIME = DateTimeFormatter.ofPattern(
        "yyyyMMddHHmmss");

    private final MigrationService migrationService;

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // The tag groups these operations in the generated API documentation.
        var tag = "api.console.halo.run/v1alpha1/Migration";
        // GET and DELETE by name both go through the service's name check, so a name that leaves
        // the backups folder is answered with 400. DELETE answers 204 whether or not the file
        // existed.
        return SpringdocRouteBuilder.route()
            .POST("backups", this::createBackup, builder -> builder.operationId("CreateBackup")
                .tag(tag).response(responseBuilder().implementation(BackupFile.class)))
            .GET("backups", request -> ServerResponse.ok()
                    .body(migrationService.getBackupFiles().collectList(), BackupFile.class),
                builder -> builder.operationId("ListBackupFiles").tag(tag)
                    .response(responseBuilder().implementationArray(BackupFile.class)))
            .GET("backups/{name}", request -> migrationService
                    .getBackupFile(request.pathVariable("name"))
                    .flatMap(file -> ServerResponse.ok().bodyValue(file))
                    .switchIfEmpty(ServerResponse.notFound().build()),
                builder -> builder.operationId("GetBackupFile").tag(tag)
                    .response(responseBuilder().implementation(BackupFile.class)))
            .GET("backups/{name}/download", this::download,
                builder -> builder.operationId("DownloadBackup").tag(tag))
            .DELETE("backups/{name}", request -> migrationService
                    .cleanup(new Backup(request.pathVariable("name"), null))
                    .then(ServerResponse.noContent().build()),
                builder -> builder.operationId("CleanupBackup").tag(tag))
            .POST("restorations", this::restore,
                builder -> builder.operationId("RestoreBackup").tag(tag))
            .build();
    }

    private Mono<ServerResponse> createBackup(ServerRequest request) {
        // Example: "backup-" plus 14 digits plus "-" plus five lowercase letters or digits, such
        // as "backup-<14 digits>-a7k2q". The random tail keeps two backups made in the same second
        // from sharing one file.
        var name = "backup-" + LocalDateTime.now().format(NAME_TIME) + "-"
            + RandomStringUtils.secure().nextAlphanumeric(5).toLowerCase();
        // Only the password is taken from the body, and the generated name always wins. An empty
        // body becomes an unencrypted backup. After the zip is written, its metadata is read back
        // and returned.
        return request.bodyToMono(Backup.class)
            .map(body -> new Backup(name, body.password()))
            .defaultIfEmpty(new Backup(name, null))
            .flatMap(backup -> migrationService.backup(backup)
                .then(migrationService.getBackupFile(name)))
            .flatMap(file -> ServerResponse.ok().bodyValue(file));
    }

    /**
     * A missing file gives 404. Otherwise the zip is sent as an attachment under its file name,
     * for example "<name>.zip".
     */
    private Mono<ServerResponse> download(ServerRequest request) {
        return migrationService.download(new Backup(request.pathVariable("name"), null))
            .flatMap(resource -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header(HttpHeaders.CONTENT_DISPOSITION,
                    ContentDisposition.attachment().filename(resource.getFilename()).build()
                        .toString())
                .bodyValue(resource))
            .switchIfEmpty(ServerResponse.notFound().build());
    }

    private Mono<ServerResponse> restore(ServerRequest request) {
        // A request with no Content-Type, or one that is not multipart, is treated as the raw
        // backup bytes. Its password then comes from the "password" query parameter.
        if (request.headers().contentType()
            .filter(MediaType.MULTIPART_FORM_DATA::isCompatibleWith).isEmpty()) {
            return migrationService.restore(request.bodyToFlux(DataBuffer.class),
                    request.queryParam("password").orElse(null))
                .then(ServerResponse.noContent().build());
        }
        return request.multipartData().flatMap(parts -> {
            // A missing "file" part, or a plain form field under that name, is refused with 400.
            if (!(parts.getFirst("file") instanceof FilePart file)) {
                return Mono.error(new ServerWebInputException("A backup file is required."));
            }
            // A "password" part that is not a form field counts as no password.
            var password = parts.getFirst("password") instanceof FormFieldPart field
                ? field.value() : null;
            return migrationService.restore(file.content(), password)
                .then(ServerResponse.noContent().build());
        });
    }
}
