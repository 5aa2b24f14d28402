/*
 * Published when the data of the "ecommerce" ConfigMap has changed: the data before (null when
 * unknown) and after the change.
 */
package run.halo.app.ecommerce.config;

import java.util.Map;

import lombok.Getter;

import org.jspecify.annotations.Nullable;
import org.springframework.context.ApplicationEvent;

@Getter
public class EcommerceConfigChangedEvent extends ApplicationEvent {

    private final @Nullable Map<String, String> oldData;

    private final Map<String, String> newData;

    public EcommerceConfigChangedEvent(Object source, @Nullable Map<String, String> oldData,
        Map<String, String> newData) {
        super(source);
        this.oldData = oldData;
        this.newData = newData;
    }
}
