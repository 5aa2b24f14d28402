/*
 * One stored extension: its store name, its JSON and the row version that guards updates.
 */
package run.halo.app.extension.store;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.annotation.Version;
import org.springframework.data.relational.core.mapping.Table;

@Data
@NoArgsConstructor
@Table("extensions")
public class ExtensionStore {

    @Id
    private String name;

    private byte[] data;

    /** Null for a row not yet inserted; save then inserts instead of updating. */
    @Version
    private Long version;

    public ExtensionStore(String name, byte[] data) {
        this.name = name;
        this.data = data;
    }

    public ExtensionStore(String name, byte[] data, Long version) {
        this(name, data);
        this.version = version;
    }
}
