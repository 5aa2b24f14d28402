/*
 * Discounts of orders. No discount rule exists, so it offers nothing.
 */
package run.halo.app.ecommerce.service;

public interface DiscountService {
}
