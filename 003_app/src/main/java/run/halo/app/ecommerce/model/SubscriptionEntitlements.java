/*
 * JSON column of a subscription's entitlement key-values.
 */
package run.halo.app.ecommerce.model;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Map;

import run.halo.app.ecommerce.config.DefaultJsonColumn;

public class SubscriptionEntitlements extends DefaultJsonColumn<Map<String, Object>> {

    /**
     * The constructor is private, so create is the only way in, and an instance never wraps a null
     * map.
     */
    private SubscriptionEntitlements(Map<String, Object> data) {
        super(data);
    }

    /**
     * Jackson calls this when reading the column. A null map gives null rather than a wrapper, so
     * absent entitlements store NULL.
     */
    @JsonCreator
    public static SubscriptionEntitlements create(Map<String, Object> data) {
        return data == null ? null : new SubscriptionEntitlements(data);
    }
}
