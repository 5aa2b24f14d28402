/*
 * A backup file under the work directory's backups folder.
 */
package run.halo.app.migration;

import java.time.Instant;

public record BackupFile(String name, String filename, long size, Instant lastModified) {
}
