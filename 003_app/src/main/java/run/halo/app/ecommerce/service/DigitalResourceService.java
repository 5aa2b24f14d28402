/*
 * Digital resources attached to product variants.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;

/**
 * Single items come back as Mono, and lists as Flux that are streamed rather than collected.
 */
public interface DigitalResourceService {

    /**
     * Create and update share DigitalResourceRequest, so any field rule on that request applies to
     * both.
     */
    Mono<DigitalResourceResponse> create(DigitalResourceRequest request);

    Mono<DigitalResourceResponse> update(Long id, DigitalResourceRequest request);

    Mono<Void> delete(Long id);

    Mono<DigitalResourceResponse> getById(Long id);

    /**
     * Narrows to one product variant, whereas listAll below applies no filter.
     */
    Flux<DigitalResourceResponse> listByProductVariantId(Long productVariantId);

    Flux<DigitalResourceResponse> listAll();
}
