/*
 * Reads subscription plans and adds each plan's variant status and price, loading the variants of
 * all plans in one query.
 */
package run.halo.app.ecommerce.service.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.SubscriptionPlan;
import run.halo.app.ecommerce.model.SubscriptionPlanResponse;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.repository.SubscriptionPlanRepository;
import run.halo.app.ecommerce.service.SubscriptionPlanService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Both public methods hand their plans to withVariants as a list, so a product's plan list and a
 * single plan share one path and one response shape. listByProductId collects the repository's
 * id-ascending stream before enriching it, because withVariants needs every variant id up front to
 * make its single query. get wraps its one plan in a list and takes the single result back out
 * with next().
 */
@Service
@RequiredArgsConstructor
class SubscriptionPlanServiceImpl implements SubscriptionPlanService {

    private final SubscriptionPlanRepository planRepository;

    private final ProductVariantRepository variantRepository;

    @Override
    public Flux<SubscriptionPlanResponse> listByProductId(Long productId) {
        return planRepository.findByProductIdOrderByIdAsc(productId)
            .collectList()
            .flatMapMany(this::withVariants);
    }

    @Override
    public Mono<SubscriptionPlanResponse> get(Long planId) {
        // A missing plan becomes NotFoundException carrying the message key and planId as its
        // argument, so withVariants never runs with an empty list here.
        return planRepository.findById(planId)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.subscriptionPlan.notFound", new Object[] {planId},
                "Subscription plan not found: " + planId)))
            .flatMapMany(plan -> withVariants(List.of(plan)))
            .next();
    }

    /**
     * Loads the plans' variants in one query; a plan whose variant is gone keeps a null status and
     * price.
     */
    private Flux<SubscriptionPlanResponse> withVariants(List<SubscriptionPlan> plans) {
        // Nulls are dropped and duplicates merged, so plans with variant ids 7, 7 and null query
        // only [7].
        var variantIds = plans.stream()
            .map(SubscriptionPlan::getVariantId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
        // With no ids the query is skipped and an empty map stands in for its result.
        var variants = variantIds.isEmpty()
            ? Mono.just(Map.<Long, ProductVariant>of())
            : variantRepository.findAllById(variantIds).collectMap(ProductVariant::getId);
        // Responses come out in the order of the plans list, not in the order the variant query
        // returns rows.
        return variants.flatMapIterable(byId -> plans.stream()
            .map(plan -> {
                // The null id is checked first because the immutable empty map from Map.of throws
                // NullPointerException on get(null).
                var variant = plan.getVariantId() == null ? null : byId.get(plan.getVariantId());
                return new SubscriptionPlanResponse(plan.getId(), plan.getProductId(),
                    plan.getVariantId(), plan.getName(),
                    variant == null ? null : variant.getStatus(),
                    variant == null ? null : variant.getPrice());
            })
            .toList());
    }
}
