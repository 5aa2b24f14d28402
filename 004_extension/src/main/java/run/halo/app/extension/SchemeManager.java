/*
 * Registry of the extension kinds the store serves. Registering a kind builds or restores its
 * indices; implementations synchronize on themselves while changing the registry.
 */
package run.halo.app.extension;

import java.util.Optional;

public interface SchemeManager {

    Iterable<Scheme> schemes();

    void register(Class<? extends Extension> type);

    /** Returns the scheme of a registered type, or throws IllegalArgumentException. */
    Scheme get(Class<? extends Extension> type);

    /** Finds a registered kind by its group, version and plural name. */
    Optional<Scheme> fetch(String group, String version, String plural);
}
