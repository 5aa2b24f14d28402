/*
 * Storefront links of products: `/shop/products/{handle}` for a product with a handle,
 * `/shop/product/{id}` otherwise.
 */
package run.halo.app.ecommerce.util;

import java.nio.charset.StandardCharsets;

import org.springframework.util.StringUtils;
import org.springframework.web.util.UriUtils;

import run.halo.app.ecommerce.entity.Product;

public final class ProductPermalinks {

    private ProductPermalinks() {
    }

    /**
     * Trims the handle; a null or blank handle gives null, which means "no handle".
     */
    public static String normalize(String handle) {
        return StringUtils.hasText(handle) ? handle.trim() : null;
    }

    public static String of(Product product) {
        if (StringUtils.hasText(product.getHandle())) {
            return "/shop/products/"
                + UriUtils.encodePathSegment(product.getHandle(), StandardCharsets.UTF_8);
        }
        return "/shop/product/" + product.getId();
    }
}
