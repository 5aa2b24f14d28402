/*
 * Checks extensions of the types it supports before the client stores them; validate throws to
 * refuse one.
 */
package run.halo.app.extension;

public interface ExtensionValidator {

    boolean supports(Class<? extends Extension> extensionType);

    void validate(Extension extension);
}
