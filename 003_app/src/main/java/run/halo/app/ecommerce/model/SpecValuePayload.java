/*
 * The value a variant takes for one specification attribute, as sent by the console.
 */
package run.halo.app.ecommerce.model;

import java.util.List;

import run.halo.app.ecommerce.entity.ProductVariant;

public record SpecValuePayload(String specId, String value) {

    public static List<ProductVariant.SpecValue> to(List<SpecValuePayload> payloads) {
        if (payloads == null) {
            return null;
        }
        return payloads.stream()
            .map(payload -> new ProductVariant.SpecValue(payload.specId(), payload.value()))
            .toList();
    }
}
