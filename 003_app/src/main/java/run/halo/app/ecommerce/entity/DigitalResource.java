/*
 * A downloadable resource delivered with a product variant: a static URL or an attachment.
 */
package run.halo.app.ecommerce.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.data.annotation.Id;
import org.springframework.data.relational.core.mapping.Table;

/**
 * Row of digital_resources; several rows may share one product variant through productVariantId.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table("digital_resources")
public class DigitalResource {

    @Id
    private Long id;

    /**
     * Variant whose buyers receive this resource.
     */
    private Long productVariantId;

    private String name;

    private String description;

    /**
     * Chooses which field locates the resource: resourceUrl for STATIC_URL, attachmentId for
     * ATTACHMENT.
     */
    private ResourceType resourceType;

    private String resourceUrl;

    private String authToken;

    private String attachmentId;

    public enum ResourceType {
        STATIC_URL,
        ATTACHMENT
    }
}
