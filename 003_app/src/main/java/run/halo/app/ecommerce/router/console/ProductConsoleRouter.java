/*
 * Serves the console HTTP API for e-commerce products: listing, reading, creating, fully updating
 * and deleting products, and updating one aspect at a time (basic info, tags, content,
 * specifications, external link, status, related products) plus bulk status changes and bulk
 * deletes. Each handler reads the path id and body, validates them, then runs its database writes
 * inside a reactive transaction. After the write it publishes a product event and returns a fresh
 * read from ProductConsoleService, so clients always see the stored state. Shared helpers keep the
 * side tables (description, images, variants, tags, price range, spec templates) in step with the
 * product row.
 */
package run.halo.app.ecommerce.router.console;

import static org.springdoc.core.fn.builders.apiresponse.Builder.responseBuilder;
import static org.springdoc.core.fn.builders.content.Builder.contentBuilder;
import static org.springdoc.core.fn.builders.parameter.Builder.parameterBuilder;
import static org.springdoc.core.fn.builders.requestbody.Builder.requestBodyBuilder;
import static org.springdoc.core.fn.builders.schema.Builder.schemaBuilder;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

import io.swagger.v3.oas.annotations.enums.ParameterIn;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AllArgsConstructor;

import org.springdoc.webflux.core.fn.SpringdocRouteBuilder;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.data.relational.core.query.Update;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.transaction.ReactiveTransactionManager;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;
import org.springframework.web.reactive.function.server.RouterFunction;
import org.springframework.web.reactive.function.server.ServerRequest;
import org.springframework.web.reactive.function.server.ServerResponse;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.core.extension.endpoint.CustomEndpoint;
import run.halo.app.ecommerce.config.DefaultJsonColumn;
import run.halo.app.ecommerce.entity.Product;
import run.halo.app.ecommerce.entity.ProductDescription;
import run.halo.app.ecommerce.entity.ProductImage;
import run.halo.app.ecommerce.entity.ProductVariant;
import run.halo.app.ecommerce.entity.ProductVariant.ProductVariantStatus;
import run.halo.app.ecommerce.event.ProductDeletedEvent;
import run.halo.app.ecommerce.event.ProductUpdatedEvent;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductBasicInfoRequest;
import run.halo.app.ecommerce.model.ProductBulkDeleteRequest;
import run.halo.app.ecommerce.model.ProductBulkResult;
import run.halo.app.ecommerce.model.ProductBulkStatusRequest;
import run.halo.app.ecommerce.model.ProductContentRequest;
import run.halo.app.ecommerce.model.ProductExternalLinkRequest;
import run.halo.app.ecommerce.model.ProductRelatedProductsRequest;
import run.halo.app.ecommerce.model.ProductRequest;
import run.halo.app.ecommerce.model.ProductRequest.ProductVariantPayload;
import run.halo.app.ecommerce.model.ProductResponse;
import run.halo.app.ecommerce.model.ProductSpecificationsRequest;
import run.halo.app.ecommerce.model.ProductStatusRequest;
import run.halo.app.ecommerce.model.ProductTagsRequest;
import run.halo.app.ecommerce.model.SpecDefinitionPayload;
import run.halo.app.ecommerce.model.SpecDefinitions;
import run.halo.app.ecommerce.model.SpecValuePayload;
import run.halo.app.ecommerce.model.SpecValues;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.repository.ProductDescriptionRepository;
import run.halo.app.ecommerce.repository.ProductImageRepository;
import run.halo.app.ecommerce.repository.ProductRepository;
import run.halo.app.ecommerce.repository.ProductVariantRepository;
import run.halo.app.ecommerce.service.ProductBatchService;
import run.halo.app.ecommerce.service.ProductConsoleService;
import run.halo.app.ecommerce.service.ProductConsoleService.ProductConsoleQuery;
import run.halo.app.ecommerce.service.ProductPriceRangeService;
import run.halo.app.ecommerce.service.ProductSpecTemplateService;
import run.halo.app.ecommerce.service.ProductTagService;
import run.halo.app.ecommerce.util.PageableUtils;
import run.halo.app.ecommerce.util.ProductPermalinks;
import run.halo.app.extension.GroupVersion;
import run.halo.app.infra.exception.NotFoundException;
import run.halo.app.infra.exception.RequestBodyValidationException;

/**
 * Spring bean that registers the product console routes under the console e-commerce group
 * version. It holds no mutable state; every request builds its own transaction operator from the
 * shared transaction manager, so handlers can run concurrently.
 */
@Component
@AllArgsConstructor
class ProductConsoleRouter implements CustomEndpoint {

    /**
     * OpenAPI tag shared by every operation registered in endpoint(), which groups them together
     * in the generated docs.
     */
    private static final String TAG = "EcommerceProductConsole";

    /**
     * Upper bound on variants per product; validateVariants counts only variants whose status is
     * not ARCHIVED against it.
     */
    private static final int MAX_PRODUCT_VARIANTS = 500;

    /**
     * Maximum character length of a single image URL, checked only by the content endpoint through
     * validateImageUrls.
     */
    private static final int MAX_IMAGE_URL_LENGTH = 512;

    /**
     * Upper bound on related products, enforced both on the requested list after de-duplication
     * and on each target that would gain a back-link in bidirectional mode.
     */
    private static final int MAX_RELATED_PRODUCTS = 8;

    private final ProductRepository productRepository;

    private final ProductCategoryRepository productCategoryRepository;

    private final ProductDescriptionRepository productDescriptionRepository;

    private final ProductImageRepository productImageRepository;

    private final ProductVariantRepository productVariantRepository;

    private final ProductPriceRangeService productPriceRangeService;

    /**
     * Each write path wraps its work with TransactionalOperator.create(txManager), so commit and
     * rollback happen per request.
     */
    private final ReactiveTransactionManager txManager;

    private final ProductConsoleService productConsoleService;

    private final ProductSpecTemplateService templateService;

    private final ProductTagService productTagService;

    private final ProductBatchService productBatchService;

    /**
     * Used for column-level updates (single fields, related ids, variant status) that skip loading
     * and saving whole entities.
     */
    private final R2dbcEntityTemplate entityTemplate;

    /**
     * Runs bean validation on bound queries and request bodies; any error becomes a
     * RequestBodyValidationException before business logic starts.
     */
    private final Validator validator;

    /**
     * Receives ProductUpdatedEvent and ProductDeletedEvent after writes succeed, so listeners only
     * hear about changes that were committed.
     */
    private final ApplicationEventPublisher eventPublisher;

    /**
     * Builds the route table with springdoc metadata; each route pairs a path and method with a
     * handler and its OpenAPI operation id, parameters, request body schema and response type. The
     * bulk routes place the literal "-" where a product id would go, so they sit beside the per-id
     * routes without taking an id.
     */
    @Override
    @SuppressWarnings("unchecked")
    public RouterFunction<ServerResponse> endpoint() {
        return SpringdocRouteBuilder.route()
            .GET("products", this::listProducts, builder -> {
                builder.operationId("listEcommerceProducts")
                    .description("List products.")
                    .tag(TAG)
                    .response(responseBuilder().implementation(ProductConsolePage.class));
                // Adds the paging and sorting query parameters to the list operation's docs.
                PageableUtils.buildParameters(builder);
                // Adds the filter parameters of ProductConsoleQuery to the list operation's docs.
                ProductConsoleQuery.buildParameters(builder);
            })
            .GET("products/{id}", this::getProduct, builder -> builder
                .operationId("getEcommerceProduct")
                .description("Get a single product by ID.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(ProductResponse.class)))
            .POST("products", this::createProduct, builder -> builder
                .operationId("createEcommerceProduct")
                .description("Create a new product.")
                .tag(TAG)
                .requestBody(requestBodyBuilder()
                    .required(true)
                    .content(contentBuilder()
                        .mediaType(APPLICATION_JSON_VALUE)
                        .schema(schemaBuilder().implementation(ProductRequest.class))))
                .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}", this::updateProduct,
                builder -> builder.operationId("updateEcommerceProduct")
                    .description("Update an existing product.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(ProductRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/basic-info", this::updateBasicInfo,
                builder -> builder.operationId("updateEcommerceProductBasicInfo")
                    .description("Update product basic-info independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(ProductBasicInfoRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/tags", this::updateProductTags,
                builder -> builder.operationId("updateEcommerceProductTags")
                    .description("Replace the tags of a product independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(ProductTagsRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/content", this::updateContent,
                builder -> builder.operationId("updateEcommerceProductContent")
                    .description("Update product content independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(ProductContentRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/specifications", this::updateSpecifications,
                builder -> builder.operationId("updateEcommerceProductSpecifications")
                    .description("Update product specifications independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(ProductSpecificationsRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/external-link", this::updateExternalLink,
                builder -> builder.operationId("updateEcommerceProductExternalLink")
                    .description("Update product external-link independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(ProductExternalLinkRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/{id}/status", this::updateStatus,
                builder -> builder.operationId("updateEcommerceProductStatus")
                    .description("Update product status independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH).name("id").required(true).implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(schemaBuilder().implementation(ProductStatusRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .PUT("products/-/bulk-status", this::bulkUpdateStatus,
                builder -> builder.operationId("bulkUpdateEcommerceProductStatus")
                    .description("Update the status of multiple products independently.")
                    .tag(TAG)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(ProductBulkStatusRequest.class))))
                    .response(responseBuilder().implementation(ProductBulkResult.class)))
            .DELETE("products/-/bulk", this::bulkDeleteProducts,
                builder -> builder.operationId("bulkDeleteEcommerceProducts")
                    .description(
                        "Delete multiple products and their related resources independently.")
                    .tag(TAG)
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(ProductBulkDeleteRequest.class))))
                    .response(responseBuilder().implementation(ProductBulkResult.class)))
            .PUT("products/{id}/related-products", this::updateRelatedProducts,
                builder -> builder.operationId("updateEcommerceProductRelatedProducts")
                    .description("Update product related products independently.")
                    .tag(TAG)
                    .parameter(parameterBuilder()
                        .in(ParameterIn.PATH)
                        .name("id")
                        .required(true)
                        .implementation(Long.class))
                    .requestBody(requestBodyBuilder()
                        .required(true)
                        .content(contentBuilder().mediaType(APPLICATION_JSON_VALUE)
                            .schema(
                                schemaBuilder().implementation(
                                    ProductRelatedProductsRequest.class))))
                    .response(responseBuilder().implementation(ProductResponse.class)))
            .DELETE("products/{id}", this::deleteProduct, builder -> builder
                .operationId("deleteEcommerceProduct")
                .description("Delete a product and its related resources.")
                .tag(TAG)
                .parameter(parameterBuilder()
                    .name("id")
                    .in(ParameterIn.PATH)
                    .required(true)
                    .implementation(Long.class))
                .response(responseBuilder().implementation(Void.class)))
            .build();
    }

    /**
     * Ties every route above to this API group and version; the framework prefixes the routes with
     * it.
     */
    @Override
    public GroupVersion groupVersion() {
        return GroupVersion.parseAPIVersion("console.api.ecommerce.halo.run/v1alpha1");
    }

    /**
     * Binds query parameters into a ProductConsoleQuery, validates it, then asks the service for a
     * page. When the request gives no sort, results are ordered by id descending, so the newest
     * products come first.
     */
    private Mono<ServerResponse> listProducts(ServerRequest serverRequest) {
        Mono<Page<ProductResponse>> queryProducts = serverRequest.bind(ProductConsoleQuery.class)
            .flatMap(query -> {
                Errors errors = validator.validateObject(query);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(query);
            })
            .flatMap(query -> {
                Pageable pageable = PageableUtils.resolvePageable(serverRequest.exchange(),
                    Sort.by("id").descending());
                return productConsoleService.query(query, pageable);
            });
        // The type reference keeps the generic Page<ProductResponse> element type for JSON
        // encoding.
        return ServerResponse.ok().body(queryProducts,
            new ParameterizedTypeReference<Page<ProductResponse>>() {
            });
    }

    /**
     * Never instantiated; it exists only to give the OpenAPI response of the list route a concrete
     * Page<ProductResponse> schema.
     */
    private abstract static class ProductConsolePage implements Page<ProductResponse> {
    }

    /**
     * A non-numeric id makes parseId throw BadRequestException before any lookup; a missing
     * product surfaces as whatever the service emits for that id.
     */
    private Mono<ServerResponse> getProduct(ServerRequest request) {
        long id = parseId(request);
        Mono<ProductResponse> getProduct = productConsoleService.getById(id);
        return ServerResponse.ok().body(getProduct, ProductResponse.class);
    }

    /**
     * Validates the JSON body with the bean validator, runs the creation pipeline, and replies 201
     * Created with the fully read product.
     */
    private Mono<ServerResponse> createProduct(ServerRequest request) {
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                Errors errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> createProduct(body)
                .flatMap(response -> ServerResponse.status(HttpStatus.CREATED)
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Creates a product and its associations in one transaction. Order matters: the category and
     * handle checks run before the insert, the insert runs before associations that need the new
     * id, and the price range is refreshed last so it sees the saved variants. Spec templates are
     * upserted after commit, then an update event is published and the product is re-read for the
     * response. validateRequest throws synchronously, which the caller's flatMap turns into an
     * error signal.
     */
    private Mono<ProductResponse> createProduct(ProductRequest requestModel) {
        validateRequest(requestModel);
        // A null normalized handle skips the uniqueness check; the product is then built with a
        // null handle.
        String handle = ProductPermalinks.normalize(requestModel.handle());
        return Mono.defer(() -> {
            // The cover is the first non-blank image URL, so it matches the image that syncImages
            // stores with sortOrder 0.
            String cover = deriveCoverImageUrl(requestModel.images());
            SpecDefinitions specDefinition =
                Optional.ofNullable(requestModel.specDefinition())
                    .map(SpecDefinitionPayload::to)
                    .map(SpecDefinitions::create)
                    .orElse(null);

            // External link fields are kept only for EXTERNAL products; for every other type they
            // are stored as null even if the request sent them.
            Product product = Product.builder()
                .title(requestModel.title())
                .handle(handle)
                .description(requestModel.description())
                .coverImageUrl(cover)
                .productType(requestModel.productType())
                .specDefinition(specDefinition)
                .categoryId(requestModel.categoryId())
                .status(requestModel.status())
                .externalLinkUrl(requestModel.productType() == Product.ProductType.EXTERNAL
                    ? requestModel.externalLinkUrl() : null)
                .externalLinkButtonText(requestModel.productType() == Product.ProductType.EXTERNAL
                    ? requestModel.externalLinkButtonText() : null)
                .build();
            TransactionalOperator tx = TransactionalOperator.create(txManager);
            // The pre-check and the insert are separate steps, so a concurrent insert with the
            // same handle can still pass the check; the DataIntegrityViolationException from the
            // insert is then mapped to the same handle-exists error.
            return ensureCategoryExists(requestModel.categoryId())
                .then(validateHandleUniqueness(handle, null))
                .then(productRepository.save(product)
                    .onErrorMap(DataIntegrityViolationException.class,
                        error -> handleAlreadyExists(handle)))
                .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                    .then(Mono.defer(() -> requestModel.tagIds() == null
                        ? Mono.empty()
                        : productTagService.replaceProductTags(saved.getId(), requestModel.tagIds())))
                    .then(productPriceRangeService.refresh(saved)))
                .as(tx::transactional)
                .flatMap(saved -> upsertSpecTemplates(saved).thenReturn(saved));
        })
            .doOnNext(updated -> eventPublisher.publishEvent(
                new ProductUpdatedEvent(this, updated.getId())))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Parses the id first, so a bad id fails before the body is read, then validates the body and
     * replies 200 with the re-read product.
     */
    private Mono<ServerResponse> updateProduct(ServerRequest request) {
        long id = parseId(request);
        return request.bodyToMono(ProductRequest.class)
            .flatMap(body -> {
                Errors errors = validator.validateObject(body);
                if (errors.hasErrors()) {
                    return Mono.error(new RequestBodyValidationException(errors));
                }
                return Mono.just(body);
            })
            .flatMap(body -> updateProduct(id, body)
                .flatMap(response -> ServerResponse.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .bodyValue(response)));
    }

    /**
     * Replaces every editable field of an existing product inside one transaction that starts by
     * reading the row through findByIdForUpdate. Changing the product type is refused. A null
     * normalized handle keeps the stored handle, while every other field, including the category
     * and status, is overwritten from the request. After commit, spec templates are upserted, an
     * update event is published, and the product is read again.
     */
    private Mono<ProductResponse> updateProduct(Long id, ProductRequest requestModel) {
        validateRequest(requestModel);
        String handle = ProductPermalinks.normalize(requestModel.handle());
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        return tx.transactional(productRepository.findByIdForUpdate(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException("problemDetail.ecommerce.product.notFound", null, "Product not found")))
            .flatMap(existing -> Mono.defer(() -> {
                // Type is fixed at creation; for example a PHYSICAL product sent back with type
                // EXTERNAL fails with BadRequestException and nothing is written.
                if (existing.getProductType() != requestModel.productType()) {
                    return Mono.error(
                        new BadRequestException("Product type cannot be changed"));
                }
                String cover = deriveCoverImageUrl(requestModel.images());
                SpecDefinitions specDefinition = SpecDefinitions.create(
                    SpecDefinitionPayload.to(requestModel.specDefinition()));

                existing.setTitle(requestModel.title());
                if (handle != null) {
                    existing.setHandle(handle);
                }
                existing.setDescription(requestModel.description());
                existing.setCoverImageUrl(cover);
                existing.setSpecDefinition(specDefinition);
                existing.setCategoryId(requestModel.categoryId());
                existing.setStatus(requestModel.status());
                existing.setExternalLinkUrl(
                    requestModel.productType() == Product.ProductType.EXTERNAL
                        ? requestModel.externalLinkUrl() : null);
                existing.setExternalLinkButtonText(
                    requestModel.productType() == Product.ProductType.EXTERNAL
                        ? requestModel.externalLinkButtonText() : null);
                existing.setUpdatedAt(Instant.now());

                // Uniqueness is checked with this product's id excluded, so keeping the current
                // handle is not a conflict.
                return ensureCategoryExists(requestModel.categoryId())
                    .then(validateHandleUniqueness(handle, id))
                    .then(productRepository.save(existing)
                        .onErrorMap(DataIntegrityViolationException.class,
                            error -> handleAlreadyExists(existing.getHandle())))
                    .flatMap(saved -> syncAssociations(saved.getId(), requestModel)
                        .then(Mono.defer(() -> requestModel.tagIds() == null
                            ? Mono.empty()
                            : productTagService.replaceProductTags(saved.getId(),
                                requestModel.tagIds())))
                        .then(productPriceRangeService.refresh(saved)));
            })))
            .flatMap(saved -> upsertSpecTemplates(saved).thenReturn(saved))
            .doOnNext(updated -> eventPublisher.publishEvent(
                new ProductUpdatedEvent(this, updated.getId())))
            .flatMap(updated -> productConsoleService.getById(updated.getId()));
    }

    /**
     * Updates title, description and category, plus the handle when one is given. Title,
     * description and category are always written, so omitting them stores null. The update
     * statement is only assembled here; updateColumns defers it, and it runs only after the
     * existence, category and handle checks in the chain below have passed.
     */
    private Mono<ServerResponse> updateBasicInfo(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductBasicInfoRequest.class)
            .flatMap(body -> {
                String handle = ProductPermalinks.normalize(body.handle());
                Update update = Update.update("title", body.title())
                    .set("description", body.description())
                    .set("categoryId", body.categoryId());
                if (handle != null) {
                    update = update.set("handle", handle);
                }
                Mono<Void> write = updateColumns(id, update)
                    .onErrorMap(DataIntegrityViolationException.class,
                        error -> handleAlreadyExists(handle));
                return domainResponse(id, findProduct(id)
                    .then(ensureCategoryExists(body.categoryId()))
                    .then(validateHandleUniqueness(handle, id))
                    .then(write));
            });
    }

    /**
     * Replaces the product's tags after confirming the product exists; the service receives the
     * tag id list exactly as sent.
     */
    private Mono<ServerResponse> updateProductTags(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductTagsRequest.class)
            .flatMap(body -> domainResponse(id, findProduct(id).then(
                productTagService.replaceProductTags(id, body.tagIds()))));
    }

    /**
     * Rewrites the cover column, the description and the image list in one transaction. Image URLs
     * are length-checked before any database work, and the deferred steps run strictly one after
     * another so each starts only once the previous write has finished.
     */
    private Mono<ServerResponse> updateContent(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductContentRequest.class)
            .flatMap(body -> {
                validateImageUrls(body.images());
                String cover = deriveCoverImageUrl(body.images());
                return domainResponse(id, findProduct(id)
                    .then(updateColumns(id, Update.update("coverImageUrl", cover)))
                    .then(Mono.defer(() -> syncDescription(id, body.content())))
                    .then(Mono.defer(() -> syncImages(id, body.images()))));
            });
    }

    /**
     * Replaces the spec definition and the variants of a PHYSICAL or VIRTUAL product, then
     * refreshes its price range, all in one transaction. Variant payloads are validated before the
     * product is read. The spec template upsert is passed as the after-commit step, so templates
     * change only after the product write has committed.
     */
    private Mono<ServerResponse> updateSpecifications(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductSpecificationsRequest.class)
            .flatMap(body -> {
                validateVariants(body.productVariants());
                SpecDefinitions definitions = SpecDefinitions
                    .create(SpecDefinitionPayload.to(body.specDefinition()));
                // The type check needs the stored product, so it happens inside the chain; any
                // other type fails and rolls back before a column is touched.
                Mono<Void> write = findProduct(id).flatMap(product -> {
                    if (product.getProductType() != Product.ProductType.PHYSICAL
                        && product.getProductType() != Product.ProductType.VIRTUAL) {
                        return Mono.error(new BadRequestException(
                            "Specifications require a physical or virtual product"));
                    }
                    return updateColumns(id, Update.update("specDefinition", definitions))
                        .then(Mono.defer(() -> syncProductVariants(id, body.productVariants())))
                        .then(productPriceRangeService.refresh(id))
                        .then();
                });
                return domainResponse(id, write,
                    templateService.upsertFromProductSpec(
                        definitions == null || definitions.getData() == null ? List.of() : definitions.getData()));
            });
    }

    private Mono<ServerResponse> updateExternalLink(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductExternalLinkRequest.class)
            .flatMap(body -> domainResponse(id, findProduct(id).flatMap(product -> {
                if (product.getProductType() != Product.ProductType.EXTERNAL) {
                    return Mono.error(new BadRequestException(
                        "External links require an external product"));
                }
                validateExternalLink(body.externalLinkUrl(), product.getStatus());
                return updateColumns(id, Update
                    .update("externalLinkUrl", body.externalLinkUrl())
                    .set("externalLinkButtonText", body.externalLinkButtonText()));
            })));
    }

    /**
     * Changes only the status column. For EXTERNAL products the stored URL is checked against the
     * new status, so publishing a product whose URL is blank fails, while moving it to any other
     * status passes.
     */
    private Mono<ServerResponse> updateStatus(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductStatusRequest.class)
            .flatMap(body -> domainResponse(id, findProduct(id).flatMap(product -> {
                if (product.getProductType() == Product.ProductType.EXTERNAL) {
                    validateExternalLink(product.getExternalLinkUrl(), body.status());
                }
                return updateColumns(id, Update.update("status", body.status()));
            })));
    }

    /**
     * Both bulk routes pass the validated id list to ProductBatchService and return its result
     * object as the body unchanged.
     */
    private Mono<ServerResponse> bulkUpdateStatus(ServerRequest request) {
        return readDomainRequest(request, ProductBulkStatusRequest.class)
            .flatMap(body -> productBatchService.updateStatus(body.ids(), body.status()))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    private Mono<ServerResponse> bulkDeleteProducts(ServerRequest request) {
        return readDomainRequest(request, ProductBulkDeleteRequest.class)
            .flatMap(body -> productBatchService.delete(body.ids()))
            .flatMap(result -> ServerResponse.ok().bodyValue(result));
    }

    /**
     * Replaces the related-product list. In bidirectional mode the change is mirrored onto the
     * targets; Boolean.TRUE.equals treats a null flag as false. After commit, one update event
     * goes to this product and one to each target whose list changed, then the product is re-read.
     */
    private Mono<ServerResponse> updateRelatedProducts(ServerRequest request) {
        long id = parseId(request);
        return readDomainRequest(request, ProductRelatedProductsRequest.class)
            .flatMap(body -> {
                List<Long> ids = normalizeRelatedProductIds(id, body.productIds());
                boolean bidirectional = Boolean.TRUE.equals(body.bidirectional());
                return syncRelatedProducts(id, ids, bidirectional)
                    .as(TransactionalOperator.create(txManager)::transactional)
                    .doOnSuccess(changedTargetIds -> {
                        eventPublisher.publishEvent(new ProductUpdatedEvent(this, id));
                        changedTargetIds.forEach(targetId ->
                            eventPublisher.publishEvent(
                                new ProductUpdatedEvent(this, targetId)));
                    })
                    .then(Mono.defer(() -> productConsoleService.getById(id)))
                    .flatMap(response -> ServerResponse.ok()
                        .contentType(MediaType.APPLICATION_JSON)
                        .bodyValue(response));
            });
    }

    /**
     * Turns the requested ids into an ordered, de-duplicated list. A null list yields an empty
     * list, which clears all relations. Nulls, non-positive ids and the product's own id are
     * rejected. The limit is checked after de-duplication, so for example [5, 5, 6] becomes [5, 6]
     * and counts as two.
     */
    private List<Long> normalizeRelatedProductIds(Long productId, List<Long> requested) {
        if (requested == null) {
            return List.of();
        }

        LinkedHashSet<Long> unique = new LinkedHashSet<>();
        for (Long relatedId : requested) {
            if (relatedId == null || relatedId <= 0) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.relatedProductIdMustBePositive", null, "Related product id must be positive");
            }
            if (relatedId.equals(productId)) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.relatedProductSelf", null, "A product cannot be related to itself");
            }
            unique.add(relatedId);
        }
        if (unique.size() > MAX_RELATED_PRODUCTS) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.tooManyRelatedProducts", new Object[] { MAX_RELATED_PRODUCTS }, "Related products exceed the maximum limit of "
                    + MAX_RELATED_PRODUCTS);
        }
        return List.copyOf(unique);
    }

    /**
     * Reads the product once without locking to learn its current related ids, then locks the
     * product, the requested ids and the previously related ids together. The list is recomputed
     * from the locked row, because it may have changed between the two reads. The method computes
     * what was added and removed, updates targets when bidirectional, writes this product's list
     * last, and returns the ids of the targets it changed.
     */
    private Mono<List<Long>> syncRelatedProducts(Long productId,
        List<Long> relatedIds,
        boolean bidirectional) {
        // One instance is shared by both not-found paths: the first read and the locked re-read.
        NotFoundException notFound = new NotFoundException(
            "problemDetail.ecommerce.product.notFound", null, "Product not found");
        return productRepository.findById(productId)
            .switchIfEmpty(Mono.error(notFound))
            .flatMap(snapshot -> {
                LinkedHashSet<Long> lockIds = new LinkedHashSet<>();
                lockIds.add(productId);
                lockIds.addAll(relatedIds);
                // Old related ids are locked too, because in bidirectional mode removed targets
                // are also written.
                lockIds.addAll(safeRelatedProductIds(snapshot));
                return lockProducts(lockIds).flatMap(locked -> {
                    Product current = locked.get(productId);
                    if (current == null) {
                        return Mono.error(notFound);
                    }
                    // Requested ids absent from the locked map do not exist; the first such id is
                    // reported in the error.
                    Optional<Long> missingId = relatedIds.stream()
                        .filter(relatedId -> !locked.containsKey(relatedId))
                        .findFirst();
                    if (missingId.isPresent()) {
                        return Mono.error(new BadRequestException(
                            "problemDetail.ecommerce.product.relatedProductNotFound",
                            new Object[] { missingId.get() },
                            "Related product not found: " + missingId.get()));
                    }
                    // For example, old [2, 3] and requested [3, 4] give added [4] and removed [2];
                    // 3 is left untouched.
                    List<Long> oldIds = safeRelatedProductIds(current);
                    List<Long> added = relatedIds.stream()
                        .filter(relatedId -> !oldIds.contains(relatedId))
                        .toList();
                    List<Long> removed = oldIds.stream()
                        .filter(oldId -> !relatedIds.contains(oldId))
                        .toList();
                    LinkedHashSet<Long> changedTargetIds = new LinkedHashSet<>();
                    ArrayList<Mono<Void>> writes = new ArrayList<>();
                    if (bidirectional) {
                        for (Long targetId : added) {
                            Product target = locked.get(targetId);
                            List<Long> targetIds = safeRelatedProductIds(target);
                            // A target that already points back needs no write and is not reported
                            // as changed.
                            if (targetIds.contains(productId)) {
                                continue;
                            }
                            // A full target aborts the whole request with an error that names it,
                            // and the transaction rolls back any earlier writes.
                            if (targetIds.size() >= MAX_RELATED_PRODUCTS) {
                                return Mono
                                    .error(new BadRequestException(
                                        "problemDetail.ecommerce.product.relatedProductsLimitOnTarget",
                                        new Object[] { target.getTitle(), MAX_RELATED_PRODUCTS },
                                        "Product " + target.getTitle() + " already has "
                                            + MAX_RELATED_PRODUCTS
                                            + " related products"));
                            }
                            ArrayList<Long> updated = new ArrayList<>(targetIds);
                            updated.add(productId);
                            changedTargetIds.add(targetId);
                            writes.add(updateRelatedColumns(targetId,
                                updated));
                        }
                        for (Long targetId : removed) {
                            Product target = locked.get(targetId);
                            // A previously related product may have been deleted, and then it is
                            // missing from the locked map; it is skipped rather than failing.
                            if (target == null
                                || !safeRelatedProductIds(target).contains(productId)) {
                                continue;
                            }
                            List<Long> updated = target.getRelatedProductIds().stream()
                                .filter(id -> !id.equals(productId))
                                .toList();
                            changedTargetIds.add(targetId);
                            writes.add(updateRelatedColumns(targetId,
                                updated));
                        }
                    }
                    // Flux.concat subscribes the target writes one after another, then the
                    // product's own list is written.
                    return Flux.concat(writes)
                        .then(updateRelatedColumns(productId, relatedIds))
                        .thenReturn(List.copyOf(changedTargetIds));
                });
            });
    }

    /**
     * Locks rows in ascending id order, one at a time with concatMap, so every caller takes locks
     * in the same order. The result maps id to product; ids with no row are simply absent from the
     * map.
     */
    private Mono<Map<Long, Product>> lockProducts(Collection<Long> ids) {
        List<Long> sortedIds = ids.stream().distinct().sorted().toList();
        return Flux.fromIterable(sortedIds)
            .concatMap(productRepository::findByIdForUpdate)
            .collectMap(Product::getId);
    }

    /**
     * Treats a null product or a null id list as an empty list, so callers can use contains and
     * size without null checks.
     */
    private static List<Long> safeRelatedProductIds(Product product) {
        return product == null || product.getRelatedProductIds() == null
            ? List.of()
            : product.getRelatedProductIds();
    }

    /**
     * Writes the related id list and a fresh updatedAt on one product; when zero rows are affected
     * the product no longer exists and a NotFoundException is raised. The list goes in as an
     * array, the form the array column binds.
     */
    private Mono<Void> updateRelatedColumns(Long id, List<Long> relatedIds) {
        return Mono.defer(() -> entityTemplate.update(Product.class)
                .matching(Query.query(Criteria.where("id").is(id)))
                .apply(Update.update("relatedProductIds", relatedIds.toArray(Long[]::new))
                    .set("updatedAt", Instant.now())))
            .flatMap(count -> count == 0
                ? Mono.error(new NotFoundException("Product not found"))
                : Mono.empty());
    }

    /**
     * Shared body reader for the single-aspect routes: an empty body becomes BadRequestException,
     * and bean validation errors become RequestBodyValidationException, before any handler logic
     * runs.
     */
    private <T> Mono<T> readDomainRequest(ServerRequest request, Class<T> type) {
        return request.bodyToMono(type)
            .switchIfEmpty(Mono.error(new BadRequestException("Request body is required")))
            .flatMap(body -> {
                Errors errors = validator.validateObject(body);
                return errors.hasErrors()
                    ? Mono.error(new RequestBodyValidationException(errors))
                    : Mono.just(body);
            });
    }

    /**
     * Reads the product through findByIdForUpdate; the single-aspect handlers start their
     * transactional chains with it, so a missing id fails before any column is written.
     */
    private Mono<Product> findProduct(Long id) {
        return productRepository.findByIdForUpdate(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found")));
    }

    /**
     * Runs a partial column update with updatedAt always added. The update is deferred until
     * subscription, so handlers can build it early without it running. Zero affected rows becomes
     * a NotFoundException.
     */
    private Mono<Void> updateColumns(Long id, Update update) {
        return Mono
            .defer(() -> entityTemplate.update(Product.class)
                .matching(Query.query(Criteria.where("id").is(id)))
                .apply(update.set("updatedAt", Instant.now())))
            .flatMap(count -> count == 0
                ? Mono.error(new NotFoundException("Product not found")) : Mono.empty());
    }

    /**
     * Variant with no after-commit step.
     */
    private Mono<ServerResponse> domainResponse(Long id, Mono<Void> write) {
        return domainResponse(id, write, Mono.empty());
    }

    /**
     * Commits the write in its own transaction, publishes an update event only when it completes
     * without error, then runs afterCommit outside that transaction, and finally re-reads the
     * product for a 200 JSON response. An error anywhere skips the event and the later steps.
     */
    private Mono<ServerResponse> domainResponse(Long id, Mono<Void> write, Mono<Void> afterCommit) {
        return write.as(TransactionalOperator.create(txManager)::transactional)
            .doOnSuccess(unused -> eventPublisher.publishEvent(new ProductUpdatedEvent(this, id)))
            .then(afterCommit).then(Mono.defer(() -> productConsoleService.getById(id)))
            .flatMap(body -> ServerResponse.ok()
                .contentType(MediaType.APPLICATION_JSON).bodyValue(body));
    }

    /**
     * Feeds the product's spec definition entries to the template service; a product without a
     * spec definition passes an empty list.
     */
    private Mono<Void> upsertSpecTemplates(Product product) {
        List<Product.SpecDefinition> specs = Optional
            .ofNullable(product.getSpecDefinition())
            .map(DefaultJsonColumn::getData)
            .orElse(List.of());
        return templateService.upsertFromProductSpec(specs);
    }

    /**
     * Deletes the description, images, variants and tag links concurrently, then the product row,
     * all in one transaction. A DataIntegrityViolationException, for example while other rows still reference
     * the product, becomes DeleteConstraintException. The delete event is published only on
     * success, and the reply is 204 with no body.
     */
    private Mono<ServerResponse> deleteProduct(ServerRequest request) {
        long id = parseId(request);
        TransactionalOperator tx = TransactionalOperator.create(txManager);
        return productRepository.findById(id)
            .switchIfEmpty(Mono.error(() -> new NotFoundException(
                "problemDetail.ecommerce.product.notFound", null, "Product not found")))
            .flatMap(product -> Mono.when(
                productDescriptionRepository.deleteByProductId(id),
                productImageRepository.deleteByProductId(id),
                productVariantRepository.deleteByProductId(id),
                productTagService.replaceProductTags(id, null)
            )
                .then(productRepository.deleteById(id))
                .as(tx::transactional))
            .onErrorMap(DataIntegrityViolationException.class,
                t -> new DeleteConstraintException())
            .doOnSuccess(v -> eventPublisher.publishEvent(new ProductDeletedEvent(this, id)))
            .then(ServerResponse.noContent().build());
    }

    /**
     * Mono.when runs the three syncs concurrently and completes when all finish; an error in any
     * one fails the whole call, and the enclosing transaction then rolls back.
     */
    private Mono<Void> syncAssociations(Long productId, ProductRequest requestModel) {
        return Mono.when(
            syncDescription(productId, requestModel.content()),
            syncImages(productId, requestModel.images()),
            syncProductVariantsIfNeeded(productId, requestModel)
        );
    }

    /**
     * Every other product type has its variant set replaced from the request, so a null list
     * archives all existing variants.
     */
    private Mono<Void> syncProductVariantsIfNeeded(Long productId, ProductRequest requestModel) {
        if (requestModel.productType() == Product.ProductType.SUBSCRIPTION) {
            // Variants of subscription products are not synced from the request.
            return Mono.empty();
        }
        return syncProductVariants(productId, requestModel.productVariants());
    }

    /**
     * Keeps at most one description row per product: blank content deletes it; otherwise the row
     * is updated when it exists or inserted when it does not. The insert branch ends in
     * Mono.empty(), so the update step after it never runs on the freshly inserted row.
     */
    private Mono<Void> syncDescription(Long productId, String content) {
        if (!StringUtils.hasText(content)) {
            return productDescriptionRepository.deleteByProductId(productId);
        }
        return productDescriptionRepository.findByProductId(productId)
            .switchIfEmpty(Mono.defer(() -> {
                ProductDescription description = ProductDescription.builder()
                    .productId(productId)
                    .content(content)
                    .build();
                return productDescriptionRepository.save(description).then(Mono.empty());
            }))
            .flatMap(
                existing -> {
                    existing.setContent(content);
                    return productDescriptionRepository.save(existing).then();
                });
    }

    /**
     * Replaces all image rows: existing rows are deleted, then the non-blank URLs are inserted
     * with sortOrder equal to their position after filtering. For example ["a", "", "b"] stores a
     * at 0 and b at 1, so positions stay gap-free.
     */
    private Mono<Void> syncImages(Long productId, List<String> payloads) {
        List<String> sanitized =
            payloads == null ? List.of() : payloads;
        List<String> filtered = sanitized.stream()
            .filter(StringUtils::hasText)
            .toList();
        // The delete must finish before the inserts start, or the new rows could be removed too.
        return productImageRepository.deleteByProductId(productId)
            .thenMany(productImageRepository.saveAll(
                Flux.fromIterable(IntStream.range(0, filtered.size())
                    .mapToObj(i -> ProductImage.builder()
                        .productId(productId)
                        .imageUrl(filtered.get(i))
                        .sortOrder(i)
                        .build())
                    .toList())))
            .then();
    }

    /**
     * Reconciles the variant rows with the payload. A payload entry with an id updates that
     * variant and must belong to this product and appear only once; an entry without an id creates
     * a variant. Variants left out are archived, not deleted. For example, existing {1, 2, 3} with
     * payload [id 1, id 3, new] updates 1 and 3, inserts one row, and archives 2.
     */
    private Mono<Void> syncProductVariants(Long productId,
        List<ProductVariantPayload> payloads) {
        List<ProductVariantPayload> sanitized =
            payloads == null ? List.of() : payloads;
        return productVariantRepository.findByProductId(productId)
            .collectList()
            .flatMap(
                existingVariants -> {
                    // Index the product's current variants by id
                    Map<Long, ProductVariant> existingById = existingVariants.stream()
                        .filter(variant -> variant.getId() != null)
                        .collect(Collectors.toMap(
                            ProductVariant::getId, variant -> variant));

                    // Built in full before any write, so an ownership or duplicate error returns
                    // early and nothing is saved.
                    List<ProductVariant> toPersist = new ArrayList<>();
                    Set<Long> retainedIds = new HashSet<>();
                    for (ProductVariantPayload payload : sanitized) {
                        Long payloadId = payload.id();
                        if (payloadId != null) {
                            // Only variants that already belong to this product may be updated.
                            ProductVariant existing =
                                existingById.get(payloadId);
                            if (existing == null) {
                                return Mono
                                    .error(() -> new BadRequestException(
                                        "problemDetail.ecommerce.product.variantNotBelongToProduct", new Object[] { payloadId, productId },
                                        "Variant not belong to product"));
                            }
                            // Set.add returns false on a repeat, which catches an id sent twice in
                            // the payload.
                            if (!retainedIds.add(payloadId)) {
                                return Mono
                                    .error(() -> new BadRequestException(
                                        "problemDetail.ecommerce.product.duplicatedVariantId", new Object[] { payloadId },
                                        "Duplicated variant id"));
                            }
                            toPersist.add(applyVariantPayload(productId,
                                payload, existing));
                            continue;
                        }
                        // id is null -> create.
                        toPersist.add(applyVariantPayload(productId,
                            payload, new ProductVariant()));
                    }

                    // Every existing variant not named in the payload is archived, including ones
                    // already ARCHIVED.
                    List<Long> idsToArchive = existingById.keySet().stream()
                        .filter(id -> !retainedIds.contains(id))
                        .toList();

                    Mono<Void> persistMono = toPersist.isEmpty()
                        ? Mono.empty()
                        : productVariantRepository.saveAll(toPersist).then();
                    // Variants missing from the payload are archived, not deleted.
                    Mono<Void> archiveMono = idsToArchive.isEmpty()
                        ? Mono.empty()
                        : updateVariantStatus(
                            ProductVariantStatus.ARCHIVED,
                            idsToArchive)
                            .then();
                    // Saves come before archiving; both run in the caller's transaction.
                    return persistMono.then(archiveMono);
                });
    }

    /**
     * Sets one status on many variants in a single statement and emits the affected row count; an
     * empty or null id collection does nothing.
     */
    private Mono<Long> updateVariantStatus(ProductVariantStatus status,
        Collection<Long> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return Mono.empty();
        }
        return entityTemplate.update(ProductVariant.class)
            .matching(Query.query(Criteria.where("id").in(ids)))
            .apply(Update.update("status", status));
    }

    /**
     * Copies the payload onto a new or existing variant and fills defaults: pricing type FIXED,
     * trackInventory false, stock 0 and status DRAFT when absent. An INQUIRY variant without a
     * price gets price 0. Stock goes through intValue, so values beyond the int range do not keep
     * their value.
     */
    private ProductVariant applyVariantPayload(Long productId,
        ProductVariantPayload payload,
        ProductVariant target) {
        target.setProductId(productId);
        SpecValues specValues = Optional.ofNullable(payload.specValues())
            .map(SpecValuePayload::to)
            .map(SpecValues::create)
            .orElse(null);
        target.setSpecValues(specValues);
        target.setPrice(payload.price());
        target.setOriginalPrice(payload.originalPrice());
        var pricingType = payload.pricingType() != null
            ? payload.pricingType()
            : ProductVariant.PricingType.FIXED;
        target.setPricingType(pricingType);
        if (ProductVariant.PricingType.INQUIRY.equals(pricingType)
            && target.getPrice() == null) {
            // Inquiry-priced variants without a price are stored with 0.
            target.setPrice(BigDecimal.ZERO);
        }
        target.setTrackInventory(payload.trackInventory() != null
            ? payload.trackInventory()
            : Boolean.FALSE);
        target.setStock(payload.stock() != null ? payload.stock().intValue() : 0);
        target.setMaxPerOrder(payload.maxPerOrder());
        target.setMaxPerUser(payload.maxPerUser());
        target.setSkuCode(payload.skuCode());
        target.setBarcode(payload.barcode());
        target.setIsShippingRequired(payload.shippingRequired()
            );
        target.setWeightG(payload.weightG());
        target.setLengthMm(payload.lengthMm());
        target.setWidthMm(payload.widthMm());
        target.setHeightMm(payload.heightMm());
        target.setImageUrl(payload.imageUrl());
        target.setStatus(payload.status() != null
            ? payload.status()
            : ProductVariant.ProductVariantStatus.DRAFT);
        return target;
    }

    /**
     * Skips the check for a null handle. A row with the same handle fails the request unless it is
     * the product being updated; with excludeId null, as on create, any match fails.
     */
    private Mono<Void> validateHandleUniqueness(String handle, Long excludeId) {
        if (handle == null) {
            return Mono.empty();
        }
        return productRepository.findByHandle(handle)
            .flatMap(existing -> {
                if (existing.getId().equals(excludeId)) {
                    return Mono.empty();
                }
                return Mono.error(handleAlreadyExists(handle));
            }).then();
    }

    /**
     * Single factory for the duplicate-handle error, so the pre-check and the mapped constraint
     * violation produce the same message key.
     */
    private static BadRequestException handleAlreadyExists(String handle) {
        return new BadRequestException(
            "problemDetail.ecommerce.product.handleAlreadyExists", new Object[] { handle }, "Product handle already exists");
    }

    /**
     * A null category is allowed and skips the lookup; an id with no category row fails with
     * BadRequestException.
     */
    private Mono<Void> ensureCategoryExists(Long categoryId) {
        if (categoryId == null) {
            return Mono.empty();
        }
        return productCategoryRepository.existsById(categoryId)
            .flatMap(exists -> exists ? Mono.empty()
                : Mono.error(
                    () -> new BadRequestException(
                        "problemDetail.ecommerce.product.categoryNotFound", null, "Category not found")));
    }

    /**
     * Checks the full create and update body before any database work and throws synchronously.
     * Title, type and status are required, a category id must be positive, and an EXTERNAL product
     * needs a valid link and may not carry variants. The variant rules apply to every type.
     */
    private void validateRequest(ProductRequest requestModel) {
        if (requestModel == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.requestBodyRequired", null, "Request body is required");
        }
        if (!StringUtils.hasText(requestModel.title())) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.titleRequired", null, "Title is required");
        }
        if (requestModel.productType() == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.productTypeRequired", null, "Product type is required");
        }
        if (requestModel.status() == null) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.statusRequired", null, "Status is required");
        }
        if (requestModel.categoryId() != null && requestModel.categoryId() <= 0) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.categoryIdMustBePositive", null, "Category id must be positive");
        }

        if (requestModel.productType() == Product.ProductType.EXTERNAL) {
            validateExternalLink(requestModel.externalLinkUrl(), requestModel.status());
            if (requestModel.productVariants() != null
                && !requestModel.productVariants().isEmpty()) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.externalProductShouldNotHaveSKUs", null, "External product should not have SKUs");
            }
        }

        validateVariants(requestModel.productVariants());
    }

    private void validateExternalLink(String url,
        Product.ProductStatus status) {
        if ((!StringUtils.hasText(url)
            && status == Product.ProductStatus.PUBLISHED) || (StringUtils.hasText(url)
            && !url.startsWith("http://") && !url.startsWith("https://"))) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.externalLinkUrlRequired", null, "External link url is required when published and "
                    + "must start with http/https");
        }
    }

    /**
     * Only length is checked, and blank entries are ignored; a 513-character URL fails, a
     * 512-character one passes.
     */
    private void validateImageUrls(List<String> images) {
        if (images != null) {
            boolean hasOversizedUrl =
                images.stream()
                    .filter(StringUtils::hasText)
                    .anyMatch(url -> url.length() > MAX_IMAGE_URL_LENGTH);
            if (hasOversizedUrl) {
                throw new BadRequestException("Image URL exceeds the maximum length of "
                    + MAX_IMAGE_URL_LENGTH);
            }
        }
    }

    /**
     * A null list is accepted; a null element is not. ARCHIVED payloads are excluded from the
     * count, so 500 active plus 10 archived passes while 501 active fails. A FIXED variant, which
     * is also the default when pricingType is null, must carry a price, matching the default used
     * in applyVariantPayload.
     */
    private void validateVariants(List<ProductVariantPayload> variants) {
        if (variants == null) {
            return;
        }
        if (variants.stream().anyMatch(Objects::isNull)) {
            throw new BadRequestException("Variant must not be null");
        }
        // Archived variants do not count toward the limit.
        long activeVariantCount = variants.stream()
            .filter(variant -> !ProductVariantStatus.ARCHIVED.equals(variant.status()))
            .count();
        if (activeVariantCount > MAX_PRODUCT_VARIANTS) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.tooManyVariants",
                new Object[] { MAX_PRODUCT_VARIANTS },
                "Product variants exceed the maximum limit of " + MAX_PRODUCT_VARIANTS);
        }
        variants.forEach(variant -> {
            var pricingType = variant.pricingType() != null
                ? variant.pricingType()
                : ProductVariant.PricingType.FIXED;
            boolean fixedPricing = ProductVariant.PricingType.FIXED.equals(pricingType);
            if (fixedPricing && variant.price() == null) {
                throw new BadRequestException(
                    "problemDetail.ecommerce.product.variantPriceRequired", null, "Variant price is required");
            }
        });
    }

    /**
     * Converts the path id to long; a value that is not a valid long becomes BadRequestException
     * instead of a server error.
     */
    private long parseId(ServerRequest request) {
        try {
            return Long.parseLong(request.pathVariable("id"));
        } catch (NumberFormatException ex) {
            throw new BadRequestException(
                "problemDetail.ecommerce.product.invalidId", null, "Invalid id");
        }
    }

    /**
     * Returns the first non-blank URL, or null for a null, empty or all-blank list; for example
     * ["", "b", "c"] gives "b".
     */
    private String deriveCoverImageUrl(List<String> images) {
        if (images == null || images.isEmpty()) {
            return null;
        }
        return images.stream()
            .filter(StringUtils::hasText)
            .findFirst()
            .orElse(null);
    }

}
