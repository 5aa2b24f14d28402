/*
 * Collects what a reconciler watches: the extension kind, whether and which extensions to sync at
 * start, and the matchers for add, update and delete events. The controller runtime reads the
 * values back through the getters after setupWith.
 */
package run.halo.app.extension.controller;

import lombok.Getter;

import org.springframework.util.Assert;

import run.halo.app.extension.Extension;
import run.halo.app.extension.ExtensionMatcher;
import run.halo.app.extension.ListOptions;

@Getter
public class ControllerBuilder {

    private final Reconciler<Reconciler.Request> reconciler;

    private final String name;

    private Extension extension;

    /**
     * Defaults to syncing at start, with a fresh ListOptions, until the setters below change them.
     */
    private boolean syncAllOnStart = true;

    private ListOptions syncAllListOptions = new ListOptions();

    private ExtensionMatcher onAddMatcher;

    private ExtensionMatcher onUpdateMatcher;

    private ExtensionMatcher onDeleteMatcher;

    public ControllerBuilder(Reconciler<Reconciler.Request> reconciler) {
        this.reconciler = reconciler;
        // The controller's name is the reconciler's class name, so two builders for the same
        // reconciler class get the same name.
        this.name = reconciler.getClass().getName();
    }

    /**
     * Each setter returns this for chaining, and a later call replaces the earlier value.
     */
    public ControllerBuilder extension(Extension extension) {
        this.extension = extension;
        return this;
    }

    public ControllerBuilder syncAllOnStart(boolean syncAllOnStart) {
        this.syncAllOnStart = syncAllOnStart;
        return this;
    }

    public ControllerBuilder syncAllListOptions(ListOptions syncAllListOptions) {
        this.syncAllListOptions = syncAllListOptions;
        return this;
    }

    public ControllerBuilder onAddMatcher(ExtensionMatcher onAddMatcher) {
        this.onAddMatcher = onAddMatcher;
        return this;
    }

    public ControllerBuilder onUpdateMatcher(ExtensionMatcher onUpdateMatcher) {
        this.onUpdateMatcher = onUpdateMatcher;
        return this;
    }

    public ControllerBuilder onDeleteMatcher(ExtensionMatcher onDeleteMatcher) {
        this.onDeleteMatcher = onDeleteMatcher;
        return this;
    }

    /**
     * Only the extension is required: build throws IllegalArgumentException when extension() was
     * never called. The returned controller carries just the name, so the other settings are read
     * from this builder's getters.
     */
    public Controller build() {
        Assert.notNull(extension, "Extension of controller " + name + " must be set");
        var controllerName = name;
        return () -> controllerName;
    }
}
