/*
 * Exposes console routes for listing, counting, reading and updating customers, and for listing a
 * customer's saved addresses; each route is registered with springdoc metadata. Handlers parse
 * path and query input and run the Spring Validator on bound or decoded objects where shown. They
 * then delegate to CustomerService or UserAddressRepository and map entities to response records
 * before writing a 200 body. Failures from parsing, validation or the service propagate as errors
 * of the returned Mono.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.model.CustomerConsoleUpdateRequest;
import run.halo.app.ecommerce.model.CustomerQuery;
import run.halo.app.ecommerce.model.CustomerResponse;
import run.halo.app.ecommerce.model.CustomerStatsResponse;
import run.halo.app.ecommerce.model.UserAddressResponse;
import run.halo.app.ecommerce.repository.UserAddressRepository;
import run.halo.app.ecommerce.service.CustomerService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Console controller for customers.
 */
@Component
@RequiredArgsConstructor
class CustomerConsoleRouter implements CustomEndpoint {

    /**
     * Groups all five operations under one tag in the generated API docs.
     */
    private static final String TAG = "EcommerceCustomerConsole";

    private final CustomerService customerService;
    private final UserAddressRepository userAddressRepository;
    private final Validator validator;

    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    @Override
    public RouterFunction<ServerResponse> endpoint() {
        // A named, non-generic subclass lets the documented response schema carry CustomerResponse
        // as its element type, which a class literal of the generic PageImpl cannot express. It is
        // used only for documentation, never for building actual responses.
        class CustomerPage extends PageImpl<CustomerResponse> {
            public CustomerPage(List<CustomerResponse> content, Pageable pageable, long total) {
                super(content, pageable, total);
            }
        }
        return SpringdocRouteBuilder.route()
            .GET("/customers", this::listCustomers, builder -> {
                builder.operationId("listCustomers")
                    .tag(TAG)
                    .description("List customers.")
                    .response(responseBuilder()
                    .implementation(CustomerPage.class));
                // Paging parameters come from PageableUtils, followed by keyword, status and type
                // from CustomerQuery.
                PageableUtils.buildParameters(builder);
                CustomerQuery.buildParameters(builder);
            })
            .GET("/customers/stats", this::getCustomerStats, builder -> {
                builder.operationId("getCustomerStats")
                    .tag(TAG)
                    .description("Get customer counts grouped by status. Other customer filters "
                        + "are applied; customer status filters are ignored.")
                    .response(responseBuilder().implementation(CustomerStatsResponse.class));
                // Status is left out of the documented parameters, matching the description that
                // status filters are ignored for stats.
                CustomerQuery.buildParameters(builder, false);
            })
            .GET("/customers/{id}", this::getCustomer,
                builder -> builder.operationId("getCustomer")
                    .tag(TAG)
                    .description("Get customer by ID.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("Customer ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder().implementation(CustomerResponse.class)))
            .PATCH("/customers/{id}", this::updateCustomer,
                builder -> builder.operationId("updateCustomer")
                    .tag(TAG)
                    .description("Update a customer's note or status.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("Customer ID")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .implementation(CustomerConsoleUpdateRequest.class))
                    .response(responseBuilder().implementation(CustomerResponse.class)))
            .GET("/customers/{id}/addresses", this::listCustomerAddresses,
                builder -> builder.operationId("listCustomerAddresses")
                    .tag(TAG)
                    .description("List addresses saved by the customer.")
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .description("Customer ID")
                        .required(true)
                        .implementation(Long.class))
                    .response(responseBuilder()
                        .implementationArray(UserAddressResponse.class)))
            .build();
    }

    private Mono<ServerResponse> listCustomers(ServerRequest request) {
        // Query parameters are bound onto the record's fields by name, and the bound object is
        // validated before any service call. A validation failure becomes
        // RequestBodyValidationException even though the input came from the query string.
        return request.bind(CustomerQuery.class)
            .flatMap(query -> {
                Errors errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                // The pageable is resolved from the exchange only after validation succeeds. When
                // the request gives no sort, id descending is passed as the default, so larger ids
                // come first.
                var pageable = PageableUtils.resolvePageable(request.exchange(),
                    Sort.by("id").descending());
                return customerService.page(query, pageable);
            })
            .flatMap(page -> ServerResponse.ok().bodyValue(page));
    }

    private Mono<ServerResponse> getCustomerStats(ServerRequest request) {
        // Unlike listCustomers, the bound query goes straight to getStats without passing through
        // the validator.
        return request.bind(CustomerQuery.class)
            .flatMap(customerService::getStats)
            .flatMap(stats -> ServerResponse.ok().bodyValue(stats));
    }

    private Mono<ServerResponse> getCustomer(ServerRequest request) {
        // The id is parsed before the reactive chain starts, so a non-numeric id such as "abc"
        // throws NumberFormatException from the handler call itself rather than as a Mono error.
        long id = Long.parseLong(request.pathVariable("id"));
        // If findById completes empty, the map and flatMap steps are skipped and this chain emits
        // no response.
        return customerService.findById(id)
            .map(CustomerResponse::toResponse)
            .flatMap(customer -> ServerResponse.ok().bodyValue(customer));
    }

    private Mono<ServerResponse> updateCustomer(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        // A missing body becomes a ServerWebInputException instead of an empty result, so the
        // validation and update steps always receive a body.
        return request.bodyToMono(CustomerConsoleUpdateRequest.class)
            .switchIfEmpty(Mono.error(() -> new ServerWebInputException("Request body is required.")))
            .flatMap(body -> {
                Errors errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> customerService.updateConsole(id, body))
            .map(CustomerResponse::toResponse)
            .flatMap(customer -> ServerResponse.ok().bodyValue(customer));
    }

    private Mono<ServerResponse> listCustomerAddresses(ServerRequest request) {
        long id = Long.parseLong(request.pathVariable("id"));
        // The customer is loaded first, and the repository is queried with the stored customer's
        // id, so addresses are read only for a customer that findById emits. If findById completes
        // empty, the body is an empty array.
        var addresses = customerService.findById(id)
            .flatMapMany(customer ->
                userAddressRepository.findAllByCustomerIdOrderByUpdatedAtDesc(customer.getId()))
            .map(UserAddressResponse::toResponse);
        // The response is built right away around the not-yet-subscribed Flux. The customer and
        // address lookups run only when the body is written, ordered by updatedAt descending.
        return ServerResponse.ok().body(addresses, UserAddressResponse.class);
    }
}
