/*
 * Declares reactive customer operations, each returning a Mono or Flux so nothing runs until
 * subscribed: lookup by user id or guest email, fetching by one id or a collection, paging and
 * stats driven by a CustomerQuery, a console update and requireActive.
 */
package run.halo.app.ecommerce.service;

import java.util.Collection;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.model.CustomerConsoleUpdateRequest;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.CustomerStatsResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;

public interface CustomerService {

    Mono<Customer> ensureCustomerByUserId(String userId);

    Mono<Customer> ensureGuestByEmail(String email, @Nullable UserAddressUpsertRequest addressRequest);

    Mono<Customer> findById(Long customerId);

    Flux<Customer> findAllByIds(Collection<Long> ids);

    /**
     * page and getStats take the same CustomerQuery type, so one filter object can drive both a
     * listing and its counts.
     */
    Mono<Page<CustomerResponse>> page(CustomerQuery query, Pageable pageable);

    Mono<CustomerStatsResponse> getStats(CustomerQuery query);

    Mono<Customer> updateConsole(Long customerId, CustomerConsoleUpdateRequest request);

    Mono<Customer> requireActive(Long customerId);
}
