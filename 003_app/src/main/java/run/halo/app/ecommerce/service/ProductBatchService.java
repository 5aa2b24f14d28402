/*
 * Contract for bulk product operations: moving many products to one target status, or deleting
 * many, each reported as a single ProductBulkResult.
 */
package run.halo.app.ecommerce.service;

import java.util.List;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.model.ProductBulkResult;

public interface ProductBatchService {

    Mono<ProductBulkResult> updateStatus(List<Long> productIds, Product.ProductStatus targetStatus);

    Mono<ProductBulkResult> delete(List<Long> productIds);
}
