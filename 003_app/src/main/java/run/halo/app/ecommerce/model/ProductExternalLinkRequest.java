/*
 * Replaces the link and button text of an EXTERNAL product.
 */
package run.halo.app.ecommerce.model;

public record ProductExternalLinkRequest(
    String externalLinkUrl,
    String externalLinkButtonText
) {
}
