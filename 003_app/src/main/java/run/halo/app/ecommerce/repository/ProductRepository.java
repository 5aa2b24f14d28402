/*
 * Spring Data R2DBC repository for Product: a read that locks the product's row, and lookups by
 * handle, by id or handle with a status, and by status.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.Query;
import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;

@Repository
public interface ProductRepository extends R2dbcRepository<Product, Long> {

    /**
     * Reads the product and locks its row until the caller's transaction ends.
     */
    @Query("SELECT * FROM products WHERE id = :id FOR UPDATE")
    Mono<Product> findByIdForUpdate(Long id);

    Mono<Product> findByHandle(String handle);

    Mono<Product> findOneByIdAndStatus(Long id, Product.ProductStatus status);

    Mono<Product> findOneByHandleAndStatus(String handle, Product.ProductStatus status);

    Flux<Product> findAllByStatus(Product.ProductStatus status);
}
