/*
 * Registers extension kinds: each registration adds the kind's indices and fills them, from the
 * clean-shutdown snapshot when IndexSnapshotManager can reuse it, else from the stored rows.
 * Every kind is indexed by metadata.name and metadata.deletionTimestamp, plus its own specs.
 */
package run.halo.app.extension;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.springframework.stereotype.Component;

import run.halo.app.extension.index.IndexEngine;
import run.halo.app.extension.index.IndexSnapshotManager;
import run.halo.app.extension.index.ValueIndexSpec;
import run.halo.app.extension.store.ExtensionStoreRepository;

/**
 * Holds the registered schemes in one list guarded by this object's monitor, and ties each
 * registration to the index engine. register adds the kind's index specs and marks them building,
 * then hands the snapshot manager a rebuild callback that streams the kind's stored rows into the
 * indices. Only after that succeeds does it mark the indices ready and publish the scheme, so get
 * and fetch never return a kind whose indices are still being filled. A failed fill removes the
 * indices again and leaves the kind unregistered.
 */
@Component
public class DefaultSchemeManager implements SchemeManager {

    /**
     * Upper bound on how long rebuild waits for the stored rows of one kind to be read and
     * indexed.
     */
    private static final Duration TIMEOUT = Duration.ofMinutes(5);

    private final List<Scheme> schemes = new ArrayList<>();

    private final IndexEngine indexEngine;

    private final IndexSnapshotManager snapshotManager;

    private final ExtensionStoreRepository repository;

    private final ExtensionConverter converter;

    public DefaultSchemeManager(IndexEngine indexEngine, IndexSnapshotManager snapshotManager,
        ExtensionStoreRepository repository, ExtensionConverter converter) {
        this.indexEngine = indexEngine;
        this.snapshotManager = snapshotManager;
        this.repository = repository;
        this.converter = converter;
    }

    @Override
    public synchronized Iterable<Scheme> schemes() {
        // A copy is returned, so callers can iterate without holding the lock while registrations
        // continue.
        return List.copyOf(schemes);
    }

    @Override
    public void register(Class<? extends Extension> type) {
        register(type, List.of());
    }

    /** Registers a kind with indices on further fields. Blocks while the indices are filled. */
    public synchronized <E extends Extension> void register(Class<E> type,
        List<ValueIndexSpec<E, ?>> extraSpecs) {
        // Registering the same class twice throws before any index state is touched.
        if (schemes.stream().anyMatch(scheme -> scheme.type().equals(type))) {
            throw new IllegalStateException(type.getName() + " is already registered");
        }
        var scheme = Scheme.buildFromType(type);
        var specs = new ArrayList<ValueIndexSpec<E, ?>>();
        specs.add(ValueIndexSpec.of(IndexEngine.NAME_INDEX,
            extension -> List.of(extension.getMetadata().getName())));
        // An extension without a deletion timestamp yields an empty list, so only extensions
        // marked for deletion get an entry in this index.
        specs.add(ValueIndexSpec.of("metadata.deletionTimestamp",
            extension -> Optional.ofNullable(extension.getMetadata().getDeletionTimestamp())
                .map(Object::toString).stream().toList()));
        specs.addAll(extraSpecs);
        var indicesManager = indexEngine.getIndicesManager();
        indicesManager.add(type, specs);
        indicesManager.markBuilding(type);
        // Any RuntimeException from initialize removes the indices added above before it
        // propagates, so the same type can be registered again later.
        try {
            snapshotManager.initialize(scheme, () -> rebuild(scheme, type));
        } catch (RuntimeException e) {
            indicesManager.remove(type);
            throw e;
        }
        indicesManager.markReady(type);
        schemes.add(scheme);
    }

    private <E extends Extension> void rebuild(Scheme scheme, Class<E> type) {
        var indices = indexEngine.getIndicesManager().get(type);
        // The trailing slash limits the scan to this kind: a prefix of "/registry/items/" matches
        // "/registry/items/a" but not "/registry/itemsold/a".
        repository.findAllByNameStartingWith(ExtensionStoreUtil.buildStoreNamePrefix(scheme) + "/")
            .map(store -> converter.toExtension(type, store))
            .doOnNext(indices::insert)
            .then()
            .block(TIMEOUT);
    }

    @Override
    public synchronized Scheme get(Class<? extends Extension> type) {
        return schemes.stream()
            .filter(scheme -> scheme.type().equals(type))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException(type.getName() + " is not registered"));
    }

    @Override
    public synchronized Optional<Scheme> fetch(String group, String version, String plural) {
        // Objects.equals lets a null group or version match a null argument; the first match in
        // registration order wins.
        return schemes.stream()
            .filter(scheme -> Objects.equals(scheme.groupVersionKind().group(), group)
                && Objects.equals(scheme.groupVersionKind().version(), version)
                && Objects.equals(scheme.plural(), plural))
            .findFirst();
    }
}
