/*
 * Spring Data R2DBC repository for ProductCategory, with a check for child categories and a lookup
 * by slug.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;

@Repository
public interface ProductCategoryRepository extends R2dbcRepository<ProductCategory, Long> {

    Mono<Boolean> existsByParentId(Long parentId);

    Mono<ProductCategory> findBySlug(String slug);
}
