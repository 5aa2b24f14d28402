/*
 * Creates and updates a customer's saved addresses. Text fields are trimmed and blank ones stored
 * as null; an address of another customer is not found.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.util.StringUtils.hasText;

import java.time.Instant;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.UserAddress;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.UserAddressService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * create and update both run the request through apply and then save. create starts from a new
 * entity holding the customer id and creation time; update starts from the stored row once it is
 * confirmed to belong to the caller. On creation createdAt and updatedAt get the same instant,
 * while an update refreshes only updatedAt.
 */
@Service
@RequiredArgsConstructor
class UserAddressServiceImpl implements UserAddressService {

    private final UserAddressRepository userAddressRepository;

    @Override
    public Mono<UserAddress> create(UserAddressUpsertRequest request, Long customerId) {
        var now = Instant.now();
        var address = UserAddress.builder().customerId(customerId).createdAt(now).build();
        // The timestamp is taken when create is called, but apply and the save run only when the
        // result is subscribed.
        return Mono.defer(() -> userAddressRepository.save(apply(address, request, now)));
    }

    @Override
    public Mono<UserAddressResponse> update(Long id, UserAddressUpsertRequest request,
        Long customerId) {
        // customerId must be non-null. Filtering out another customer's row makes it fail exactly
        // like an unknown id, with the same NotFoundException.
        return userAddressRepository.findById(id)
            .filter(address -> customerId.equals(address.getCustomerId()))
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.address.notFound", null, "User address not found")))
            .flatMap(address -> userAddressRepository.save(apply(address, request, Instant.now())))
            .map(UserAddressResponse::toResponse);
    }

    /**
     * Every text field is overwritten, so a field left out of the request is cleared to null
     * rather than kept.
     */
    private static UserAddress apply(UserAddress address, UserAddressUpsertRequest request,
        Instant now) {
        address.setFirstName(textOrNull(request.firstName()));
        address.setLastName(textOrNull(request.lastName()));
        address.setContactPhone(textOrNull(request.contactPhone()));
        address.setProvince(textOrNull(request.province()));
        address.setCity(textOrNull(request.city()));
        address.setDistrict(textOrNull(request.district()));
        address.setStreetAddress(textOrNull(request.streetAddress()));
        address.setPostalCode(textOrNull(request.postalCode()));
        address.setUpdatedAt(now);
        return address;
    }

    /**
     * For example "  12 Main St " becomes "12 Main St", and "   " or null becomes null.
     */
    private static String textOrNull(String value) {
        return hasText(value) ? value.trim() : null;
    }
}
