/*
 * A customer's own orders; another customer's order is not found.
 */
package run.halo.app.ecommerce.service;

import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.util.List;

import org.springdoc.core.fn.builders.operation.Builder;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Order;
import run.halo.app.ecommerce.model.OrderResponse;

/**
 * Each method takes the customer id with the order identifier, so every lookup is scoped to that
 * customer.
 */
public interface OrderService {

    /**
     * The OrderUcQuery filters narrow the customer's orders before the page is cut.
     */
    Mono<Page<OrderResponse>> pageOrdersByCustomerId(Long customerId, OrderUcQuery query,
        Pageable pageable);

    /**
     * Orders are addressed here by their code, not by numeric id.
     */
    Mono<OrderResponse> getOrderByCode(Long customerId, String orderCode);

    /**
     * Acts on the order found by the same customer-scoped code lookup as getOrderByCode.
     */
    Mono<Void> markOrderAsReceived(Long customerId, String orderCode);

    Mono<Void> cancelOrder(Long customerId, String orderCode);

    /**
     * Filters of the customer's order list: an order code prefix and order statuses.
     */
    record OrderUcQuery(String keyword, List<Order.OrderStatus> statuses) {

        /**
         * Describes the two record components as optional query parameters on a springdoc
         * operation builder, so the generated API docs list the filters this query carries.
         */
        public static void buildParameters(Builder builder) {
            // The parameter names given here are the record component names, and statuses is
            // declared as an array of OrderStatus values, matching the list field.
            builder.parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("keyword")
                    .description("Order code prefix.")
                    .required(false)
                    .implementation(String.class))
                .parameter(parameterBuilder()
                    .in(ParameterIn.QUERY)
                    .name("statuses")
                    .description("Order statuses")
                    .required(false)
                    .implementationArray(Order.OrderStatus.class));
        }
    }
}
