/*
 * Spring Data R2DBC repository for Order, with lookups that skip deleted orders: by id, and by
 * order code within one customer.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;

@Repository
public interface OrderRepository extends R2dbcRepository<Order, Long> {

    Mono<Order> findByOrderCodeAndCustomerIdAndDeletedAtIsNull(String orderCode, Long customerId);

    Mono<Order> findByIdAndDeletedAtIsNull(Long id);
}
