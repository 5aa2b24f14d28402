/*
 * What a subscription plan line would be for one buyer: the allowed quantities, the unit price to
 * pay now, the trial the buyer may get, and the live subscription the line would change instead
 * of starting a new one.
 */
package run.halo.app.ecommerce.model;

import java.math.BigDecimal;

import run.halo.app.ecommerce.entity.SubscriptionChange;

public record AdminSubscriptionLineResponse(
    Long planId,
    String planName,
    Long productId,
    Long productVariantId,
    Integer minQuantity,
    Integer maxQuantity,
    BigDecimal unitPrice,
    boolean trialEligible,
    Integer trialDays,
    Long activeSubscriptionId,
    SubscriptionChange.ChangeType changeType
) {
}
