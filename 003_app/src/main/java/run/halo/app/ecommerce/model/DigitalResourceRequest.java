/*
 * Creates or replaces a digital resource. DigitalResourceServiceImpl checks it: a name and a type
 * always, a resourceUrl for STATIC_URL and an attachmentId for ATTACHMENT.
 */
package run.halo.app.ecommerce.model;

import lombok.Data;

import run.halo.app.ecommerce.entity.DigitalResource;

@Data
public class DigitalResourceRequest {

    private Long productVariantId;

    private String name;

    private String description;

    private DigitalResource.ResourceType resourceType;

    private String resourceUrl;

    private String authToken;

    private String attachmentId;
}
