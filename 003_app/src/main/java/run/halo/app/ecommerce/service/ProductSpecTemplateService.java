/*
 * Keeps reusable specification templates: each attribute name used by a product, with every value
 * it has been given.
 */
package run.halo.app.ecommerce.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

public interface ProductSpecTemplateService {

    /**
     * Adds the attributes and their values to the templates when subscribed.
     */
    Mono<Void> upsertFromProductSpec(List<Product.SpecDefinition> specs);
}
