/*
 * Spring Data R2DBC repository for PaymentSession, with the sessions of one order in id order, all
 * of them or those of one status.
 */
package run.halo.app.ecommerce.repository;

import org.springframework.data.r2dbc.repository.R2dbcRepository;
import org.springframework.stereotype.Repository;

import reactor.core.publisher.Flux;

import run.halo.app.ecommerce.entity.PaymentSession;

@Repository
public interface PaymentSessionRepository extends R2dbcRepository<PaymentSession, Long> {

    Flux<PaymentSession> findByOrderIdOrderByIdAsc(Long orderId);

    Flux<PaymentSession> findByOrderIdAndStatusOrderByIdAsc(Long orderId,
        PaymentSession.Status status);
}
