/*
 * The DiscountService bean; with no discount rule, it holds nothing.
 */
package run.halo.app.ecommerce.service.impl;

import org.springframework.stereotype.Service;

import run.halo.app.ecommerce.service.DiscountService;

@Service
class DiscountServiceImpl implements DiscountService {
}
