/*
 * Declares the single hand-written query that maps a set of tag IDs to the matching product IDs.
 */
package run.halo.app.ecommerce.repository;

import java.util.Collection;

import reactor.core.publisher.Flux;

/**
 * Custom queries for products related to tag identifiers.
 */
public interface ProductTagRelationRepositoryCustom {

    Flux<Long> findProductIdsByTagIds(Collection<Long> tagIds);
}
