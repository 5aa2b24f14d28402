/*
 * Creates and updates the shipping addresses a customer saves.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;

public interface UserAddressService {

    Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId);

    /**
     * Replaces the fields of the customer's own address; a missing or foreign one is not found.
     */
    Mono<UserAddressResponse> update(Long id, UserAddressUpsertRequest request, Long customerId);
}
