/*
 * One searchable document; `id` is unique across all document types.
 */
package run.halo.app.search;

import java.time.Instant;
import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class HaloDocument {

    /**
     * SearchEndpoint keys its map by this value, so a later document with the same id replaces the
     * earlier one.
     */
    private String id;

    private String metadataName;

    private String type;

    private String title;

    private String description;

    private String content;

    private List<String> categories;

    private List<String> tags;

    private String ownerName;

    /**
     * Together with exposed and recycled, decides whether search may return the document.
     */
    private boolean published;

    private boolean recycled;

    private boolean exposed;

    private Instant creationTimestamp;

    private Instant updateTimestamp;

    private String permalink;

    private Map<String, String> annotations;
}
