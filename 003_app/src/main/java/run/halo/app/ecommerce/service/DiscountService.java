/*
 * Discounts of orders. No discount rule exists yet, so it offers nothing.
 */
package run.halo.app.ecommerce.service;

public interface DiscountService {
}
