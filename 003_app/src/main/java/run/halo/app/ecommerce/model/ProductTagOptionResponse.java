/*
 * Carries one tag choice with its slug, name and count.
 */
package run.halo.app.ecommerce.model;

public record ProductTagOptionResponse(
    String slug,
    String name,
    long count
) {
}
