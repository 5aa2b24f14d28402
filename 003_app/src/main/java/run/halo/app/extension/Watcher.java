/*
 * Receives the extension changes that ReactiveExtensionClientImpl has committed.
 */
package run.halo.app.extension;

public interface Watcher {

    void onAdd(Extension extension);

    void onUpdate(Extension oldExtension, Extension newExtension);

    void onDelete(Extension extension);
}
