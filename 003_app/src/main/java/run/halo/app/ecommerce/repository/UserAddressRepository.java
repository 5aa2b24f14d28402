/*
 * Spring Data R2DBC repository for UserAddress, with a customer's addresses, the latest updated
 * first.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.UserAddress;

@Repository
public interface UserAddressRepository extends R2dbcRepository<UserAddress, Long> {

    Flux<UserAddress> findAllByCustomerIdOrderByUpdatedAtDesc(Long customerId);
}
