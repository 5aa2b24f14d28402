/*
 * Published after a product has been deleted.
 */
package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Lombok adds only a getter for productId; the event carries no other data.
 */
@Getter
public class ProductDeletedEvent extends ApplicationEvent {

    private final Long productId;

    /**
     * source is the publishing object, which ApplicationEvent requires to be non-null; productId
     * names the product already removed.
     */
    public ProductDeletedEvent(Object source, Long productId) {
        super(source);
        this.productId = productId;
    }
}
