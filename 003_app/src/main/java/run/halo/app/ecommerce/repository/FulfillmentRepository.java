/*
 * Spring Data R2DBC repository for Fulfillment, with the fulfillments of one order in id order.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.Fulfillment;

@Repository
public interface FulfillmentRepository extends R2dbcRepository<Fulfillment, Long> {

    Flux<Fulfillment> findByOrderIdOrderByIdAsc(Long orderId);
}
