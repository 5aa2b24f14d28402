/*
 * One backup to write, download or clean up: its name, which names its file, and the optional
 * password that encrypts it.
 */
package run.halo.app.migration;

import org.jspecify.annotations.Nullable;

public record Backup(String name, @Nullable String password) {
}
