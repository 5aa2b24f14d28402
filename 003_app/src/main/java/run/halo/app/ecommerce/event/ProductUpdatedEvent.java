package run.halo.app.ecommerce.event;

import lombok.Getter;

import org.springframework.context.ApplicationEvent;

/**
 * Published after a change to a product, or to what belongs to it, has been committed.
 */
@Getter
public class ProductUpdatedEvent extends ApplicationEvent {

    private final Long productId;

    public ProductUpdatedEvent(Object source, Long productId) {
        super(source);
        this.productId = productId;
    }
}
