/*
 * Adds product variants to a customer's cart.
 */
package run.halo.app.ecommerce.service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.CartItem;
import run.halo.app.ecommerce.model.CartItemCreateRequest;

public interface CartService {

    /**
     * Adds the quantity to the customer's cart line of the variant, creating it when missing. A
     * variant that cannot be bought gives a BadRequestException whose detail code names why.
     */
    Mono<CartItem> createCartItem(Long customerId, CartItemCreateRequest request);
}
