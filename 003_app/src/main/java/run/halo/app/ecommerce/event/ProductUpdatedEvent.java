/*
 * Published after a change to a product, or to what belongs to it, has been committed.
 */
package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

@Getter
public class ProductUpdatedEvent extends ApplicationEvent {

    private final Long productId;

    public ProductUpdatedEvent(Object source, Long productId) {
        super(source);
        this.productId = productId;
    }
}
