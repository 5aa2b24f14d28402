/*
 * Finds the plans a subscription can change to: the product's other plans whose variant is
 * published and whose per-order limit allows the subscription's quantity.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.service.SubscriptionChangeQuoteService;

@Service
@RequiredArgsConstructor
class SubscriptionChangeQuoteServiceImpl implements SubscriptionChangeQuoteService {

    private final SubscriptionPlanRepository planRepository;

    private final ProductVariantRepository variantRepository;

    /**
     * A target plan sells a PUBLISHED variant whose per-order limit, if any, allows the quantity.
     */
    @Override
    public Mono<Set<Long>> changeableTargetPlanIds(Long productId, Long currentPlanId,
        int quantity) {
        return planRepository.findByProductIdOrderByIdAsc(productId)
            .filter(plan -> plan.getVariantId() != null
                && !Objects.equals(plan.getId(), currentPlanId))
            .collectMap(SubscriptionPlan::getVariantId, SubscriptionPlan::getId)
            .flatMap(planIdByVariant -> variantRepository.findAllById(planIdByVariant.keySet())
                .filter(variant -> variant.getStatus()
                    == ProductVariant.ProductVariantStatus.PUBLISHED)
                .filter(variant -> variant.getMaxPerOrder() == null
                    || quantity <= variant.getMaxPerOrder())
                .map(variant -> planIdByVariant.get(variant.getId()))
                .collect(Collectors.toSet()));
    }
}
