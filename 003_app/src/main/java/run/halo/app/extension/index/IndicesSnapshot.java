/*
 * Pairs a type's index snapshots with the token that the checkpoint row must match.
 */
package run.halo.app.extension.index;

import java.util.List;

public record IndicesSnapshot(String checkpoint, List<IndexSnapshot> indices) {
    /** Creates a snapshot without a checkpoint token. */
    public IndicesSnapshot(List<IndexSnapshot> indices) {
        this("", indices);
    }
}
