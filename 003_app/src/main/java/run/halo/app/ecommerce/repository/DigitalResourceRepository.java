/*
 * Spring Data R2DBC repository for DigitalResource, with a lookup of the resources of one product
 * variant.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.DigitalResource;

@Repository
public interface DigitalResourceRepository extends R2dbcRepository<DigitalResource, Long> {

    Flux<DigitalResource> findByProductVariantId(Long productVariantId);
}
