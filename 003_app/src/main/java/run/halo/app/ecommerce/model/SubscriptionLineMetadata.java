/*
 * What a subscription order line buys, stored as one JSON column: the plan, and for a customer
 * who already holds a live subscription of the product, that subscription and the kind of change.
 */
package run.halo.app.ecommerce.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import run.halo.app.ecommerce.entity.SubscriptionChange;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SubscriptionLineMetadata {

    private Long planId;

    private String planName;

    /**
     * Free days before the first charge; null when the customer is not eligible.
     */
    private Integer trialDays;

    private Long subscriptionId;

    private SubscriptionChange.ChangeType changeType;
}
