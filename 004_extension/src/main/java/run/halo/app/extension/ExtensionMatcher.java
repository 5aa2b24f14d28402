/*
 * Selects the extensions whose events a controller handles.
 */
package run.halo.app.extension;

@FunctionalInterface
public interface ExtensionMatcher {

    boolean match(Extension extension);
}
