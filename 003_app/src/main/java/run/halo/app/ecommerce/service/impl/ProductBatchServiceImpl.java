/*
 * Runs bulk status changes and deletions over a list of product ids, handling each id separately
 * so one failure does not stop the rest. Ids are de-duplicated in request order and processed one
 * after another. Each item runs in its own transaction and publishes an update or delete event
 * after it completes without error. Expected failures carry a problem-detail reason key that
 * becomes that item's failure entry. Any other error is logged and reported under a generic
 * reason. The result splits the ids into succeeded ones and failed ones with reasons.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.stereotype.Service;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.StringUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.model.ProductBulkResult;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductTagRelationRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductBatchService;

@Slf4j
@Service
@RequiredArgsConstructor
class ProductBatchServiceImpl implements ProductBatchService {

    private static final String NOT_FOUND_REASON = "problemDetail.ecommerce.product.notFound";

    private static final String DELETE_CONSTRAINT_REASON =
        "problemDetail.run.halo.app.ecommerce.exception.DeleteConstraintException";

    private static final String EXTERNAL_LINK_REASON =
        "problemDetail.ecommerce.product.externalLinkUrlRequired";

    private static final String UNKNOWN_REASON = "problemDetail.ecommerce.product.bulkOperationFailed";

    private final ProductRepository productRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductImageRepository productImageRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductTagRelationRepository productTagRelationRepository;

    private final R2dbcEntityTemplate entityTemplate;

    private final ReactiveTransactionManager txManager;

    private final ApplicationEventPublisher eventPublisher;

    @Override
    public Mono<ProductBulkResult> updateStatus(List<Long> ids, Product.ProductStatus status) {
        return processItems(ids, id -> updateStatus(id, status));
    }

    @Override
    public Mono<ProductBulkResult> delete(List<Long> ids) {
        return processItems(ids, this::deleteOne);
    }

    private Mono<Void> updateStatus(Long id, Product.ProductStatus status) {
        // Each item's chain runs as its own transaction, so a failure rolls back only this id and
        // leaves earlier items committed.
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        // The read sits inside the same transaction as the write because tx::transactional wraps
        // the whole chain. An absent row fails with the not-found reason.
        return productRepository.findByIdForUpdate(id)
            .switchIfEmpty(Mono.error(() -> new BatchItemException(NOT_FOUND_REASON)))
            .<Void>flatMap(product -> {
                // Checked before writing, so a rejected external product is never touched.
                if (!isExternalLinkAllowed(product, status)) {
                    return Mono.error(new BatchItemException(EXTERNAL_LINK_REASON));
                }
                // Writes only status and updatedAt through a query instead of saving the entity,
                // so no other column is written back. A zero row count is reported as not found as
                // well.
                return entityTemplate.update(Product.class)
                    .matching(Query.query(Criteria.where("id").is(id)))
                    .apply(Update.update("status", status)
                        .set("updatedAt", Instant.now()))
                    .<Void>flatMap(count -> count.longValue() == 0
                        ? Mono.error(new BatchItemException(NOT_FOUND_REASON))
                        : Mono.empty());
            })
            .as(tx::transactional)
            .doOnSuccess(unused -> eventPublisher.publishEvent(new ProductUpdatedEvent(this, id)));
    }

    private Mono<Void> deleteOne(Long id) {
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        // The existence check runs before the transaction starts. Only the child deletes and the
        // product delete are inside it.
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new BatchItemException(NOT_FOUND_REASON)))
            .flatMap(product -> Mono.when(
                productDescriptionRepository.deleteByProductId(id),
                productImageRepository.deleteByProductId(id),
                productVariantRepository.deleteByProductId(id),
                productTagRelationRepository.deleteByProductId(id)
            ).then(productRepository.deleteById(id)).as(tx::transactional))
            .onErrorMap(DataIntegrityViolationException.class,
                error -> new BatchItemException(DELETE_CONSTRAINT_REASON))
            .doOnSuccess(unused -> eventPublisher.publishEvent(new ProductDeletedEvent(this, id)));
    }

    private Mono<ProductBulkResult> processItems(List<Long> ids,
        Function<Long, Mono<Void>> operation) {
        // LinkedHashSet drops duplicates and keeps the first occurrence order, so [3, 1, 3]
        // processes 3 and then 1. concatMap waits for each item before starting the next. An empty
        // list gives a result with two empty lists.
        return Flux.fromIterable(new LinkedHashSet<>(ids))
            .concatMap(id -> operation.apply(id)
                .thenReturn(new BatchItem(id, true, null))
                .onErrorResume(error -> {
                    String reason = failureReason(id, error);
                    return Mono.just(new BatchItem(id, false, reason));
                }))
            .collectList()
            .map(items -> new ProductBulkResult(
                items.stream()
                    .filter(BatchItem::succeeded)
                    .map(BatchItem::id)
                    .toList(),
                items.stream()
                    .filter(item -> !item.succeeded())
                    .map(item -> new ProductBulkResult.FailedItem(item.id(), item.reason()))
                    .toList()
            ));
    }

    /**
     * Only BatchItemException carries a client-facing reason. Any other error is logged with its
     * stack trace and reported under the generic key.
     */
    private static String failureReason(Long id, Throwable error) {
        if (error instanceof BatchItemException itemException) {
            return itemException.reason();
        }
        log.warn("Failed to process product {} in batch", id, error);
        return UNKNOWN_REASON;
    }

    private static boolean isExternalLinkAllowed(Product product, Product.ProductStatus status) {
        if (product.getProductType() != Product.ProductType.EXTERNAL) {
            return true;
        }
        String url = product.getExternalLinkUrl();
        if (!StringUtils.hasText(url)) {
            return status != Product.ProductStatus.PUBLISHED;
        }
        return url.startsWith("http://") || url.startsWith("https://");
    }

    /**
     * Holds the outcome of one id. reason is null when the item succeeded.
     */
    private record BatchItem(Long id, boolean succeeded, String reason) {
    }

    /**
     * Signals an expected per-item failure. The super call disables suppression and the stack
     * trace, because the exception only carries a reason key through the reactive chain.
     */
    private static final class BatchItemException extends RuntimeException {

        private final String reason;

        private BatchItemException(String reason) {
            super(reason, null, false, false);
            this.reason = reason;
        }

        private String reason() {
            return this.reason;
        }
    }
}
