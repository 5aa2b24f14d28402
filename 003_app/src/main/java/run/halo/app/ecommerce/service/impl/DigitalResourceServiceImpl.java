/*
 * Creates, updates, deletes and reads digital resources linked to product variants, returning
 * DigitalResourceResponse views of the stored entities. create and update both run validateRequest
 * first and build or change the entity only after it completes empty, so invalid input never
 * reaches the repository. delete answers 404 for a missing id and refuses with
 * DeleteConstraintException when any customer already holds the resource.
 */
package run.halo.app.ecommerce.service.impl;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.server.ServerWebInputException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.DigitalResource;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.DigitalResourceRequest;
import run.halo.app.ecommerce.model.DigitalResourceResponse;
import run.halo.app.ecommerce.repository.CustomerDigitalResourceRepository;
import run.halo.app.ecommerce.repository.DigitalResourceRepository;
import run.halo.app.ecommerce.service.DigitalResourceService;

@Service
@RequiredArgsConstructor
class DigitalResourceServiceImpl implements DigitalResourceService {

    private final DigitalResourceRepository repository;
    private final CustomerDigitalResourceRepository customerDigitalResourceRepository;

    @Override
    public Mono<DigitalResourceResponse> create(DigitalResourceRequest request) {
        // Mono.defer matters here: without it, request.getName().trim() would run while the chain
        // is built, before validation, and a null request or name would throw instead of producing
        // the intended input error.
        return validateRequest(request)
            .then(Mono.defer(() -> {
                var entity = DigitalResource.builder()
                    .productVariantId(request.getProductVariantId())
                    .name(request.getName().trim())
                    .description(request.getDescription())
                    .resourceType(request.getResourceType())
                    .resourceUrl(request.getResourceUrl())
                    .authToken(request.getAuthToken())
                    .attachmentId(request.getAttachmentId())
                    .build();
                return repository.save(entity).map(DigitalResourceResponse::fromEntity);
            }));
    }

    @Override
    public Mono<DigitalResourceResponse> update(Long id, DigitalResourceRequest request) {
        // A missing id gives 404. Every field is overwritten from the request, so a null
        // description, authToken, attachmentId or resourceUrl in the request clears the stored
        // value.
        return validateRequest(request)
            .then(Mono.defer(() -> repository.findById(id)
                .switchIfEmpty(Mono.error(
                    new ResponseStatusException(HttpStatus.NOT_FOUND, "Digital resource not found: " + id)))
                .map(existing -> {
                    existing.setProductVariantId(request.getProductVariantId());
                    existing.setName(request.getName().trim());
                    existing.setDescription(request.getDescription());
                    existing.setResourceType(request.getResourceType());
                    existing.setResourceUrl(request.getResourceUrl());
                    existing.setAuthToken(request.getAuthToken());
                    existing.setAttachmentId(request.getAttachmentId());
                    return existing;
                })
                .flatMap(repository::save)
                .map(DigitalResourceResponse::fromEntity)));
    }

    @Override
    public Mono<Void> delete(Long id) {
        // Existence is checked first, so a missing id gives 404 instead of a constraint error or a
        // silent no-op delete.
        return repository.existsById(id)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(
                        new ResponseStatusException(HttpStatus.NOT_FOUND, "Digital resource not found: " + id));
                }
                // Resources already granted to customers must not be deleted
                return customerDigitalResourceRepository.existsByDigitalResourceId(id)
                    .flatMap(purchased -> {
                        if (purchased) {
                            return Mono.error(new DeleteConstraintException());
                        }
                        return repository.deleteById(id);
                    });
            });
    }

    @Override
    public Mono<DigitalResourceResponse> getById(Long id) {
        // Completes empty when the id is missing, unlike update and delete, which raise 404.
        return repository.findById(id)
            .map(DigitalResourceResponse::fromEntity);
    }

    @Override
    public Flux<DigitalResourceResponse> listByProductVariantId(Long productVariantId) {
        return repository.findByProductVariantId(productVariantId)
            .map(DigitalResourceResponse::fromEntity);
    }

    @Override
    public Flux<DigitalResourceResponse> listAll() {
        return repository.findAll()
            .map(DigitalResourceResponse::fromEntity);
    }

    /**
     * Completes empty on success, so the caller's then continues. Checks run in order and the
     * first failure wins, and blank strings count as missing. STATIC_URL requires resourceUrl and
     * ATTACHMENT requires attachmentId; other types need nothing beyond a name.
     */
    private Mono<Void> validateRequest(DigitalResourceRequest request) {
        if (request == null) {
            return Mono.error(new ServerWebInputException("Request body is required"));
        }
        if (!StringUtils.hasText(request.getName())) {
            return Mono.error(new ServerWebInputException("Name is required"));
        }
        var resourceType = request.getResourceType();
        if (resourceType == null) {
            return Mono.error(new ServerWebInputException("Resource type is required"));
        }
        if (DigitalResource.ResourceType.STATIC_URL.equals(resourceType)
            && !StringUtils.hasText(request.getResourceUrl())) {
            return Mono.error(new ServerWebInputException("Resource URL is required for STATIC_URL type"));
        }
        if (DigitalResource.ResourceType.ATTACHMENT.equals(resourceType)
            && !StringUtils.hasText(request.getAttachmentId())) {
            return Mono.error(new ServerWebInputException("Attachment ID is required for ATTACHMENT type"));
        }
        return Mono.empty();
    }
}
