/*
 * Spring Data R2DBC repository for Customer, with lookups by user id and by case-insensitive email.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;

@Repository
public interface CustomerRepository extends R2dbcRepository<Customer, Long> {

    Mono<Customer> findByUserId(String userId);

    Flux<Customer> findAllByEmailIgnoreCase(String email);
}
