/*
 * Metadata of an extension. version is the stored row version and must be sent back unchanged on
 * update; a stale value makes the update fail.
 */
package run.halo.app.extension;

import java.time.Instant;
import java.util.Map;

import lombok.Data;

@Data
public class Metadata {

    private String name;

    private String generateName;

    private Map<String, String> labels;

    private Map<String, String> annotations;

    private Long version;

    private Instant creationTimestamp;

    private Instant deletionTimestamp;
}
