/*
 * Keeps the search index in step with product changes by turning product events into document add
 * or delete request events. An update reloads the product. If the product is published, its
 * description, category and tags are gathered together and one converted document is published for
 * adding. An unpublished product gets a delete request, as does a deleted one. A product id that
 * no longer exists produces no event at all.
 */
package run.halo.app.search.product;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.search.event.HaloDocumentAddRequestEvent;
import run.halo.app.search.event.HaloDocumentDeleteRequestEvent;

/**
 * Listen to the product events to add, update or delete the Halo document.
 */
@Component
@RequiredArgsConstructor
public class ProductEventsListener {

    private final ApplicationEventPublisher publisher;

    private final ProductRepository productRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductCategoryRepository productCategoryRepository;

    private final ProductTagService productTagService;

    /**
     * Listen to the {@link ProductUpdatedEvent} to add, update or delete the Halo document.
     *
     * @param event the event
     */
    @EventListener
    Mono<Void> onApplicationEvent(ProductUpdatedEvent event) {
        // The lookups and the publishing all take place inside the returned Mono, so they are
        // deferred until it is subscribed.
        return this.addOrUpdateOrDelete(event.getProductId());
    }

    /**
     * Listen to the {@link ProductDeletedEvent} to delete the Halo document.
     *
     * @param event the event
     */
    @EventListener
    void onApplicationEvent(ProductDeletedEvent event) {
        // Deletion runs synchronously with no lookup, because the document id comes from the
        // product id alone.
        this.delete(event.getProductId());
    }

    private Mono<Void> addOrUpdateOrDelete(Long productId) {
        return productRepository.findById(productId)
            .flatMap(product -> {
                // Any status other than published removes the document, so a product that is
                // unpublished after indexing drops out of search.
                if (Product.ProductStatus.PUBLISHED != product.getStatus()) {
                    return Mono.fromRunnable(() -> this.delete(productId));
                }

                // A missing description or category falls back to an empty built object, because
                // zip completes without emitting if any source is empty, and then nothing would be
                // published. The tags Mono has no such fallback, so it must emit a value, possibly
                // an empty list, for the add to happen.
                return Mono.zip(
                    productDescriptionRepository.findByProductId(productId)
                        .switchIfEmpty(Mono.just(ProductDescription.builder().build())),
                    Mono.justOrEmpty(product.getCategoryId())
                        .flatMap(productCategoryRepository::findById)
                        .switchIfEmpty(Mono.just(ProductCategory.builder().build())),
                    productTagService.getTagsByProductId(productId)
                )
                .map(tuple -> ProductHaloDocumentsProvider.convert(
                    product,
                    tuple.getT1(),
                    tuple.getT2(),
                    tuple.getT3()
                ))
                .doOnNext(haloDoc ->
                    publisher.publishEvent(
                        new HaloDocumentAddRequestEvent(this, List.of(haloDoc))
                    )
                );
            })
            .then();
    }

    /**
     * The id is the type, a hyphen and the product id. For example, product 42 gives
     * "product.ecommerce.halo.run-42". It must match the id that convert assigns, or the delete
     * would miss the indexed document.
     */
    private void delete(Long productId) {
        publisher.publishEvent(
            new HaloDocumentDeleteRequestEvent(
                this,
                List.of(ProductHaloDocumentsProvider.PRODUCT_DOCUMENT_TYPE + "-" + productId)
            )
        );
    }
}
