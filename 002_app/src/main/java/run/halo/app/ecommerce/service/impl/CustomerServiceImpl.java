/*
 * Maps platform users and checkout emails to customer rows, and serves the console's customer
 * lookups, updates, paging and status counts. Logged-in users go through ensureCustomerByUserId,
 * which reads or creates the USER customer and then stamps lastSeenAt in its own transaction.
 * Guests go through ensureGuestByEmail, which reuses or creates a GUEST row keyed by normalized
 * email. Both creation paths absorb a DuplicateKeyException from a concurrent insert by reading
 * back the stored row. Paging builds criteria queries through the entity template, while the stats
 * run hand-written count SQL over the same customers table.
 */
package run.halo.app.ecommerce.service.impl;

import static org.springframework.util.StringUtils.hasText;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Stream;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.support.ReactivePageableExecutionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

import run.halo.app.core.user.service.UserService;
import run.halo.app.ecommerce.entity.Customer;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.model.CustomerConsoleUpdateRequest;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.CustomerStatsResponse;
import run.halo.app.ecommerce.model.UserAddressUpsertRequest;
import run.halo.app.ecommerce.repository.CustomerRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.infra.exception.NotFoundException;

/**
 * Implementation of the CustomerService interface for managing customer accounts.
 */
@Service
@RequiredArgsConstructor
class CustomerServiceImpl implements CustomerService {

    private final CustomerRepository customerRepository;

    private final UserService userService;

    /**
     * Serves both criteria-built selects and counts for paging and the raw SQL client used by
     * getStats.
     */
    private final R2dbcEntityTemplate entityTemplate;

    /**
     * Wraps only the lastSeenAt read-and-save, so that write commits on its own.
     */
    private final TransactionalOperator tx;

    @Override
    public Mono<Customer> ensureCustomerByUserId(String userId) {
        // An existing customer is returned as read, and only a missing one is created from the
        // user record; either way the lastSeenAt stamp must complete before the customer is
        // emitted.
        return customerRepository.findByUserId(userId)
            .switchIfEmpty(createCustomerFromUser(userId))
            .flatMap(customer -> updateLastSeenAt(customer.getId())
                .thenReturn(customer)
            );
    }

    /**
     * Reuses the oldest GUEST customer with this email; an email held by a non-guest
     * customer must log in instead.
     */
    @Override
    public Mono<Customer> ensureGuestByEmail(String email,
        @Nullable UserAddressUpsertRequest address) {
        var normalized = normalizeEmail(email);
        if (!hasText(normalized)) {
            return Mono.error(
                new BadRequestException("problemDetail.ecommerce.checkout.emailRequired", null,
                    "An email address is required to check out as a guest."));
        }
        // Collects every row with this email regardless of type, because a single non-guest match
        // must block the guest path.
        return customerRepository.findAllByEmailIgnoreCase(normalized)
            .collectList()
            .flatMap(matches -> {
                if (matches.stream()
                    .anyMatch(c -> c.getType() != Customer.CustomerType.GUEST)) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.checkout.emailBelongsToAccount", null,
                        "This email already belongs to an account. Please log in to continue."));
                }

                // The smallest id is taken as the oldest guest; for example, guest rows with ids 7
                // and 12 resolve to 7.
                var guest = matches.stream()
                    .filter(c -> c.getType() == Customer.CustomerType.GUEST)
                    .min(Comparator.comparing(Customer::getId))
                    .orElse(null);
                if (guest == null) {
                    return createGuest(normalized, address);
                }
                // A blocked guest is rejected here instead of a fresh guest row being created for
                // the same email.
                if (guest.getStatus() == Customer.CustomerStatus.BLOCKED) {
                    return Mono.error(new BadRequestException(
                        "problemDetail.ecommerce.checkout.customerBlocked", null,
                        "This customer is blocked and cannot check out."));
                }
                return fillBlankGuestFields(guest, address);
            });
    }

    /**
     * The address is optional; each name or phone value from it is trimmed, and a blank one is
     * stored as null.
     */
    private Mono<Customer> createGuest(String email,
        @Nullable UserAddressUpsertRequest address) {
        // Deferred so the builder and save run only when the returned Mono is subscribed.
        return Mono.defer(() -> customerRepository.save(Customer.builder()
                .email(email)
                .firstName(textOrNull(address == null ? null : address.firstName()))
                .lastName(textOrNull(address == null ? null : address.lastName()))
                .phone(textOrNull(address == null ? null : address.contactPhone()))
                .acceptsMarketing(false)
                .status(Customer.CustomerStatus.ACTIVE)
                .type(Customer.CustomerType.GUEST)
                .build()))
            .onErrorResume(DuplicateKeyException.class, error ->
                // Two concurrent guests with the same email: read back the one that won the race.
                customerRepository.findAllByEmailIgnoreCase(email)
                    .filter(c -> c.getType() == Customer.CustomerType.GUEST)
                    .sort(Comparator.comparing(Customer::getId))
                    .next()
                    .switchIfEmpty(Mono.error(error)));
    }

    /** Copies name/phone from the address onto the customer's blank fields. */
    private Mono<Customer> fillBlankGuestFields(Customer guest,
        @Nullable UserAddressUpsertRequest address) {
        // Without an address there is nothing to copy, so no save happens.
        if (address == null) {
            return Mono.just(guest);
        }
        boolean changed = false;
        // Fields already holding text are never overwritten; for example, a blank first name with
        // address first name " Ann " becomes "Ann", while an existing "Bo" stays.
        if (!hasText(guest.getFirstName()) && hasText(address.firstName())) {
            guest.setFirstName(address.firstName().trim());
            changed = true;
        }
        if (!hasText(guest.getLastName()) && hasText(address.lastName())) {
            guest.setLastName(address.lastName().trim());
            changed = true;
        }
        if (!hasText(guest.getPhone()) && hasText(address.contactPhone())) {
            guest.setPhone(address.contactPhone().trim());
            changed = true;
        }
        // Saves only when at least one field was filled, so a repeat checkout with the same data
        // issues no write.
        return changed ? customerRepository.save(guest) : Mono.just(guest);
    }

    private static String normalizeEmail(String email) {
        // Null or blank input yields the empty string, which the caller rejects as a missing
        // email.
        if (!hasText(email)) {
            return "";
        }
        return email.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Blank or null values become null so empty strings are not stored; other values are trimmed.
     */
    private static String textOrNull(String value) {
        return hasText(value) ? value.trim() : null;
    }

    private Mono<Customer> createCustomerFromUser(String userId) {
        // Deferred so every retry re-runs the user lookup and the existence check instead of
        // replaying a single result.
        return Mono.defer(() -> userService.getUser(userId)
                .switchIfEmpty(Mono.error(
                    () -> new NotFoundException("problemDetail.ecommerce.customer.userNotFound",
                        new Object[] {userId},
                        "User not found: " + userId)
                ))
                .flatMap(user -> customerRepository.findByUserId(userId)
                    .switchIfEmpty(customerRepository.save(Customer.builder()
                            .userId(user.getMetadata().getName())
                            .firstName(user.getSpec().getDisplayName())
                            .email(user.getSpec().getEmail())
                            .phone(user.getSpec().getPhone())
                            .avatar(user.getSpec().getAvatar())
                            .status(Customer.CustomerStatus.ACTIVE)
                            .type(Customer.CustomerType.USER)
                            .build()
                        )
                    )
                )
            )
            .retryWhen(Retry.max(3)
                .filter(DuplicateKeyException.class::isInstance)
            );

    }

    @Override
    public Mono<Customer> findById(Long id) {
        // An absent id turns into a NotFoundException carrying the id, so callers never see an
        // empty Mono.
        return customerRepository.findById(id)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("problemDetail.ecommerce.customer.notFound",
                    new Object[] {id},
                    "Customer not found: " + id)
            ));
    }

    @Override
    public Flux<Customer> findAllByIds(Collection<Long> ids) {
        // A null or empty id collection returns an empty Flux without querying the repository.
        return ids == null || ids.isEmpty()
            ? Flux.empty()
            : customerRepository.findAllById(ids);
    }

    @Override
    public Mono<Customer> updateConsole(Long id, CustomerConsoleUpdateRequest request) {
        return findById(id)
            .flatMap(customer -> {
                // Tracks whether any field actually changed, so unchanged requests skip both the
                // save and the updatedAt stamp.
                var dirty = false;
                // A null note leaves the note untouched, while a blank note clears it to null; for
                // example, "  " clears an existing note, and " hi " is stored as "hi".
                if (request.note() != null) {
                    var note = hasText(request.note()) ? request.note().trim() : null;
                    if (!Objects.equals(note, customer.getNote())) {
                        customer.setNote(note);
                        dirty = true;
                    }
                }
                // A null status means no change; the same status as stored also counts as no
                // change.
                if (request.status() != null
                    && request.status() != customer.getStatus()) {
                    customer.setStatus(request.status());
                    dirty = true;
                }
                if (!dirty) {
                    return Mono.just(customer);
                }
                customer.setUpdatedAt(Instant.now());
                return customerRepository.save(customer);
            });
    }

    @Override
    public Mono<Customer> requireActive(Long id) {
        // Used as a guard: a BLOCKED customer fails with BadRequestException, and any other status
        // passes through unchanged.
        return findById(id).flatMap(customer -> {
            if (customer.getStatus() == Customer.CustomerStatus.BLOCKED) {
                return Mono.error(new BadRequestException(
                    "problemDetail.ecommerce.customer.blocked", new Object[] {id},
                    "Customer is blocked: " + id));
            }
            return Mono.just(customer);
        });
    }

    @Override
    public Mono<Page<CustomerResponse>> page(CustomerQuery query, Pageable pageable) {
        // One criteria query feeds both the paged select and the count, so the total matches the
        // same filter as the content.
        var criteriaQuery = buildQuery(query);
        return entityTemplate.select(criteriaQuery.with(pageable), Customer.class)
            .map(CustomerResponse::toResponse)
            .collectList()
            .flatMap(content -> ReactivePageableExecutionUtils.getPage(
                content,
                pageable,
                entityTemplate.count(criteriaQuery, Customer.class)
            ));
    }

    @Override
    public Mono<CustomerStatsResponse> getStats(CustomerQuery query) {
        // Conditions and bound parameters are built side by side, so every placeholder in a
        // condition has a matching entry.
        var conditions = new ArrayList<String>();
        var parameters = new LinkedHashMap<String, Object>();
        // Only keyword and type narrow the counted rows; a null query counts every customer.
        if (query != null) {
            if (hasText(query.keyword())) {
                // The keyword is wrapped in % wildcards and compared through LOWER on both sides,
                // making the match case-insensitive substring search.
                var keyword = "%" + query.keyword().trim() + "%";
                conditions.add(
                    "(LOWER(first_name) LIKE LOWER(:keyword)"
                        + " OR LOWER(last_name) LIKE LOWER(:keyword)"
                        + " OR LOWER(email) LIKE LOWER(:keyword)"
                        + " OR LOWER(phone) LIKE LOWER(:keyword))"
                );
                parameters.put("keyword", keyword);
            }
            if (query.type() != null) {
                conditions.add("type = :type");
                parameters.put("type", query.type().name());
            }
        }
        // Status literals come from the enum names, while user input reaches the statement only
        // through bound parameters.
        var sql = "SELECT COUNT(*) AS total,"
            + " COUNT(CASE WHEN status = '" + Customer.CustomerStatus.ACTIVE.name()
            + "' THEN 1 END) AS active_count,"
            + " COUNT(CASE WHEN status = '" + Customer.CustomerStatus.BLOCKED.name()
            + "' THEN 1 END) AS blocked_count"
            + " FROM customers";
        if (!conditions.isEmpty()) {
            sql = sql + " WHERE " + String.join(" AND ", conditions);
        }
        var statement = entityTemplate.getDatabaseClient().sql(sql);
        for (var entry : parameters.entrySet()) {
            statement = statement.bind(entry.getKey(), entry.getValue());
        }
        // The aggregate always yields one row; longValue maps a null or non-numeric column to 0.
        return statement.map((row, __) -> CustomerStatsResponse.builder()
                .total(longValue(row.get("total")))
                .active(longValue(row.get("active_count")))
                .blocked(longValue(row.get("blocked_count")))
                .build())
            .one();
    }

    /**
     * Filters are ANDed together; the keyword matches if any of first name, last name, email or
     * phone contains it ignoring case.
     */
    private Query buildQuery(CustomerQuery query) {
        var criteria = new ArrayList<Criteria>();
        if (query != null) {
            if (hasText(query.keyword())) {
                var keyword = query.keyword().trim();
                // Wrapped in a group of its own, so the ORs stay in parentheses next to the other
                // filters.
                criteria.add(Criteria.empty().and(List.of(
                    Criteria.where("firstName").like("%" + keyword + "%").ignoreCase(true)
                        .or(Criteria.where("lastName").like("%" + keyword + "%")
                            .ignoreCase(true))
                        .or(Criteria.where("email").like("%" + keyword + "%")
                            .ignoreCase(true))
                        .or(Criteria.where("phone").like("%" + keyword + "%")
                            .ignoreCase(true)))
                ));
            }
            if (query.status() != null) {
                criteria.add(Criteria.where("status").is(query.status()));
            }
            if (query.type() != null) {
                criteria.add(Criteria.where("type").is(query.type()));
            }
        }
        // An empty criteria list produces a query with no restriction, so a null or empty filter
        // selects all customers.
        return Query.query(Criteria.from(criteria));
    }

    private static long longValue(@Nullable Object value) {
        // Count columns may arrive as different numeric types depending on the driver, so any
        // Number is narrowed to long and anything else becomes 0.
        return value instanceof Number number ? number.longValue() : 0L;
    }

    private boolean matchesKeyword(Customer customer, String keyword) {
        // Compares lowercased first name, email and phone against the keyword, so the keyword must
        // already be lowercase to match; blank fields are skipped.
        return Stream.of(customer.getFirstName(), customer.getEmail(), customer.getPhone())
            .filter(StringUtils::hasText)
            .map(value -> value.toLowerCase(Locale.ENGLISH))
            .anyMatch(value -> value.contains(keyword));
    }

    private Mono<Void> updateLastSeenAt(Long customerId) {
        // A customer that no longer exists yields an empty result and nothing is saved.
        return customerRepository.findById(customerId).flatMap(customer -> {
                customer.setLastSeenAt(Instant.now());
                return customerRepository.save(customer);
            }).then()
            .as(tx::transactional);
    }
}
