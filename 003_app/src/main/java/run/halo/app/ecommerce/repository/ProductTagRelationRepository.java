/*
 * Spring Data R2DBC repository for the link rows between products and tags. It merges derived
 * finders and delete-by-key methods with the hand-written SQL of
 * ProductTagRelationRepositoryCustom, which Spring Data binds to the class with the Impl suffix.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductTagRelation;

@Repository
public interface ProductTagRelationRepository
    extends R2dbcRepository<ProductTagRelation, Long>, ProductTagRelationRepositoryCustom {

    Flux<ProductTagRelation> findByProductId(Long productId);

    Flux<ProductTagRelation> findByProductIdIn(Collection<Long> productIds);

    Flux<ProductTagRelation> findByTagId(Long tagId);

    /**
     * Removes every relation of the product; nothing is deleted until the returned Mono is
     * subscribed.
     */
    Mono<Void> deleteByProductId(Long productId);

    Mono<Void> deleteByTagId(Long tagId);
}
