/*
 * A digital resource of a product variant: a static URL or an attachment, with its name,
 * description and access token.
 */
package run.halo.app.ecommerce.model;

import lombok.Builder;

import run.halo.app.ecommerce.entity.DigitalResource;

@Builder
public record DigitalResourceResponse(
    Long id,
    Long productVariantId,
    String name,
    String description,
    DigitalResource.ResourceType resourceType,
    String resourceUrl,
    String authToken,
    String attachmentId
) {

    public static DigitalResourceResponse fromEntity(DigitalResource resource) {
        return DigitalResourceResponse.builder()
            .id(resource.getId())
            .productVariantId(resource.getProductVariantId())
            .name(resource.getName())
            .description(resource.getDescription())
            .resourceType(resource.getResourceType())
            .resourceUrl(resource.getResourceUrl())
            .authToken(resource.getAuthToken())
            .attachmentId(resource.getAttachmentId())
            .build();
    }
}
