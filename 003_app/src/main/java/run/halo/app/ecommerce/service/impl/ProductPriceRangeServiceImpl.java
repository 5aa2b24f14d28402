/*
 * Recomputes a product's price and original price ranges from its variants and stores them on
 * the product. The range covers the PUBLISHED variants, the ones the storefront sells; a product
 * without any gets null bounds.
 */
package run.halo.app.ecommerce.service.impl;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductPriceRangeService;

@Service
@RequiredArgsConstructor
class ProductPriceRangeServiceImpl implements ProductPriceRangeService {

    private final ProductRepository productRepository;

    private final ProductVariantRepository productVariantRepository;

    private final R2dbcEntityTemplate entityTemplate;

    @Override
    public Mono<Product> refresh(Product product) {
        // defer builds the variant query anew for each subscription. The passed product is changed
        // in place and then returned, so a caller holding the same object sees the new bounds.
        return Mono.defer(() -> productVariantRepository
            .findAllByProductIdAndStatus(product.getId(),
                ProductVariant.ProductVariantStatus.PUBLISHED)
            .collectList()
            .flatMap(variants -> {
                // Each bound is computed on its own. For example, published prices 10, null and 25
                // give minPrice 10 and maxPrice 25. With no published variants, all four bounds
                // become null.
                product.setMinPrice(bound(variants, ProductVariant::getPrice, false));
                product.setMaxPrice(bound(variants, ProductVariant::getPrice, true));
                // Original-price bounds skip variants without an original price, so they can come
                // from different variants than the price bounds.
                product.setMinOriginalPrice(
                    bound(variants, ProductVariant::getOriginalPrice, false));
                product.setMaxOriginalPrice(
                    bound(variants, ProductVariant::getOriginalPrice, true));
                // Only the four range columns are written, matched by id, so the product's other
                // columns keep their stored values even if the passed object differs.
                return entityTemplate.update(Product.class)
                    .matching(Query.query(Criteria.where("id").is(product.getId())))
                    .apply(Update.update("minPrice", product.getMinPrice())
                        .set("maxPrice", product.getMaxPrice())
                        .set("minOriginalPrice", product.getMinOriginalPrice())
                        .set("maxOriginalPrice", product.getMaxOriginalPrice()))
                    .thenReturn(product);
            }));
    }

    @Override
    public Mono<Product> refresh(Long productId) {
        // An unknown id gives an empty Mono, and nothing is updated.
        return Mono.defer(() -> productRepository.findById(productId).flatMap(this::refresh));
    }

    private static BigDecimal bound(List<ProductVariant> variants,
        Function<ProductVariant, BigDecimal> price, boolean max) {
        // The reducer keeps a when (a >= b) equals max. For max with a=25 and b=10, 25 >= 10 is
        // true, so 25 stays. For min, the same test is true, which differs from false, so 10 wins.
        // On a compareTo tie such as 10.0 against 10.00, max keeps the earlier value and min the
        // later one.
        return variants.stream()
            .map(price)
            .filter(Objects::nonNull)
            .reduce((a, b) -> (a.compareTo(b) >= 0) == max ? a : b)
            .orElse(null);
    }
}
