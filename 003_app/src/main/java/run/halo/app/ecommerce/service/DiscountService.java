package run.halo.app.ecommerce.service;

/**
 * Discounts of orders. No discount rule exists yet, so it offers nothing.
 */
public interface DiscountService {
}
