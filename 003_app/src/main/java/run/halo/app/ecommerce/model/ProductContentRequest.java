/*
 * Replaces a product's long content and its image list; the first non-blank image becomes the
 * cover.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

public record ProductContentRequest(
    String content,
    List<String> images
) {
}
