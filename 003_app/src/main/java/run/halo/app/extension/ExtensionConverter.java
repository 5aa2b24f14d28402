/*
 * Turns extensions into store rows and back: the row holds the JSON, and the row version becomes
 * metadata.version.
 */
package run.halo.app.extension;

import org.springframework.stereotype.Component;

import run.halo.app.extension.store.ExtensionStore;

import tools.jackson.databind.json.JsonMapper;

/**
 * toStore and toExtension are inverses over a store row. The row name comes from the scheme and
 * metadata.name, and the version travels in the row, so the version callers see is the row's, not
 * the one inside the JSON.
 */
@Component
public class ExtensionConverter {

    private final JsonMapper jsonMapper;

    public ExtensionConverter(JsonMapper jsonMapper) {
        this.jsonMapper = jsonMapper;
    }

    public ExtensionStore toStore(Scheme scheme, Extension extension) {
        var metadata = extension.getMetadata();
        // For a kind with prefix /registry/items and the name a, the row is named
        // /registry/items/a.
        return new ExtensionStore(ExtensionStoreUtil.buildStoreName(scheme, metadata.getName()),
            jsonMapper.writeValueAsBytes(extension), metadata.getVersion());
    }

    public <E extends Extension> E toExtension(Class<E> type, ExtensionStore store) {
        var extension = jsonMapper.readValue(store.getData(), type);
        // This overwrites whatever version the stored JSON carried, so the returned extension
        // reports the row's current version.
        extension.getMetadata().setVersion(store.getVersion());
        return extension;
    }
}
