/*
 * A stored object of the extension model: its kind and API version, and the metadata that names
 * it and carries its labels, annotations, version and timestamps.
 */
package run.halo.app.extension;

public interface Extension {

    void setApiVersion(String apiVersion);

    void setKind(String kind);

    Metadata getMetadata();

    void setMetadata(Metadata metadata);
}
