/*
 * Spring Data R2DBC repository for CustomerDigitalResource rows keyed by Long. Its derived query
 * methods look records up by customer, by order item, by public identifier or by the underlying
 * digital resource.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CustomerDigitalResource;

@Repository
public interface CustomerDigitalResourceRepository
    extends R2dbcRepository<CustomerDigitalResource, Long> {

    Flux<CustomerDigitalResource> findByCustomerId(Long customerId);

    Flux<CustomerDigitalResource> findByOrderItemId(Long orderItemId);

    Flux<CustomerDigitalResource> findByOrderItemIdIn(Collection<Long> orderItemIds);

    /**
     * Matching on both identifiers gives an empty Mono when the record exists but belongs to
     * another customer, so one lookup also scopes by owner.
     */
    Mono<CustomerDigitalResource> findByIdAndCustomerId(Long id, Long customerId);

    Mono<CustomerDigitalResource> findByPublicIdAndCustomerId(String publicId, Long customerId);

    Mono<CustomerDigitalResource> findByPublicId(String publicId);

    Mono<CustomerDigitalResource> findByCustomerIdAndPublicId(Long customerId, String publicId);

    /**
     * Emits true when any record references the digital resource ID, without loading the matching
     * rows.
     */
    Mono<Boolean> existsByDigitalResourceId(Long digitalResourceId);
}
