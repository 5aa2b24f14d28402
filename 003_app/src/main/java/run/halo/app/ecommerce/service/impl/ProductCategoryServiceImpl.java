/*
 * Manages a tree of product categories, where each row points to a parent id and siblings are
 * ordered by sortOrder. Create and update check that the slug is unique and that the parent
 * exists; update also checks for cycles. When the parent changes, the category goes to the end of
 * its new siblings. Repositioning loads every category into memory, rebuilds and renumbers the
 * affected sibling lists from zero, and saves them in one transaction. Flat listings sort by
 * sortOrder, createdAt and then id. The tree is assembled in memory using the same order.
 * Descendant ids are collected one level per query.
 */
package run.halo.app.ecommerce.service.impl;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.r2dbc.core.R2dbcEntityTemplate;
import org.springframework.data.relational.core.query.Criteria;
import org.springframework.data.relational.core.query.Query;
import org.springframework.stereotype.Service;
import org.springframework.transaction.reactive.TransactionalOperator;
import org.springframework.util.CollectionUtils;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

import run.halo.app.ecommerce.entity.ProductCategory;
import run.halo.app.ecommerce.exception.BadRequestException;
import run.halo.app.ecommerce.exception.CategoryHasChildrenException;
import run.halo.app.ecommerce.exception.DeleteConstraintException;
import run.halo.app.ecommerce.model.ProductCategoryPositionRequest;
import run.halo.app.ecommerce.model.ProductCategoryRequest;
import run.halo.app.ecommerce.model.ProductCategoryResponse;
import run.halo.app.ecommerce.repository.ProductCategoryRepository;
import run.halo.app.ecommerce.service.ProductCategoryService;
import run.halo.app.infra.exception.NotFoundException;

@Service
@RequiredArgsConstructor
class ProductCategoryServiceImpl implements ProductCategoryService {

    /**
     * Used by listAll, and by pageBy when the caller gives no sort. It matches
     * CATEGORY_COMPARATOR, so database order and in-memory order agree.
     */
    private static final Sort DEFAULT_SORT = Sort.by(
        Sort.Order.asc("sortOrder"),
        Sort.Order.asc("createdAt"),
        Sort.Order.asc("id")
    );

    /**
     * Puts nulls last at each key, so categories without a sortOrder or createdAt come after
     * numbered siblings instead of failing the comparison.
     */
    private static final Comparator<ProductCategory> CATEGORY_COMPARATOR =
        Comparator.comparing(ProductCategory::getSortOrder,
                Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(ProductCategory::getCreatedAt,
                Comparator.nullsLast(Comparator.naturalOrder()))
            .thenComparing(ProductCategory::getId,
                Comparator.nullsLast(Comparator.naturalOrder()));

    private final ProductCategoryRepository categoryRepository;

    private final R2dbcEntityTemplate entityTemplate;

    /**
     * Used by updatePosition so that renumbering several siblings commits or fails as a whole.
     */
    private final TransactionalOperator transactionalOperator;

    @Override
    public Mono<ProductCategoryResponse> create(ProductCategoryRequest request) {
        // Each check completes empty or errors, so any failure stops the chain before the sort
        // order is computed or a row is saved. No cycle check is needed, because a new category
        // has no descendants.
        return validateSlugUniqueness(request.getSlug(), null)
            .then(validateParentExists(request.getParentId()))
            .then(nextSortOrder(request.getParentId()))
            .flatMap(sortOrder -> {
                ProductCategory category = ProductCategory.builder()
                    .name(request.getName())
                    .slug(request.getSlug())
                    .image(request.getImage())
                    .description(request.getDescription())
                    .parentId(request.getParentId())
                    .sortOrder(sortOrder)
                    .createdAt(Instant.now())
                    .updatedAt(Instant.now())
                    .build();
                return categoryRepository.save(category);
            })
            .map(this::toResponse);
    }

    @Override
    public Mono<ProductCategoryResponse> update(Long id, ProductCategoryRequest request) {
        return categoryRepository.findById(id)
            .switchIfEmpty(Mono.error(
                () -> new NotFoundException("problemDetail.ecommerce.category.notFound", new Object[] {id}, "Category not found")))
            .flatMap(existing -> {
                // Rejected before any query runs. checkCircularReference only compares ancestors
                // of the parent, so it would not catch this case.
                if (id.equals(request.getParentId())) {
                    return Mono.error(
                        () -> new BadRequestException("problemDetail.ecommerce.category.cannotSetSelfAsParent", null, "Cannot set self as parent"));
                }
                // Passing the own id lets a category keep its current slug.
                return validateSlugUniqueness(request.getSlug(), id)
                    .then(validateParentExists(request.getParentId()))
                    .then(checkCircularReference(id, request.getParentId()))
                    .thenReturn(existing);
            })
            .flatMap(existing -> {
                // With the same parent, the position is kept. With a new parent, nextSortOrder
                // runs while the row still has its old parent id, so it only counts the new
                // siblings.
                if (Objects.equals(existing.getParentId(), request.getParentId())) {
                    return Mono.just(existing);
                }
                return nextSortOrder(request.getParentId())
                    .map(sortOrder -> {
                        existing.setSortOrder(sortOrder);
                        return existing;
                    });
            })
            .map(existing -> {
                // Every field is overwritten from the request, so a null in the request clears the
                // stored value.
                existing.setName(request.getName());
                existing.setSlug(request.getSlug());
                existing.setImage(request.getImage());
                existing.setDescription(request.getDescription());
                existing.setParentId(request.getParentId());
                existing.setUpdatedAt(Instant.now());
                return existing;
            })
            .flatMap(categoryRepository::save)
            .map(this::toResponse);
    }

    @Override
    public Mono<Void> delete(Long id) {
        // existsByParentId true is filtered out, and the resulting empty Mono becomes
        // CategoryHasChildrenException. A category is deleted only when it has no children.
        // Foreign-key style violations become DeleteConstraintException.
        return categoryRepository.existsByParentId(id)
            .filter(has -> !has)
            .switchIfEmpty(Mono.error(CategoryHasChildrenException::new))
            .then(categoryRepository.deleteById(id))
            .onErrorMap(DataIntegrityViolationException.class, e -> new DeleteConstraintException());
    }

    @Override
    public Mono<ProductCategoryResponse> getById(Long id) {
        // Returns an empty Mono for an unknown id instead of raising NotFoundException as update
        // does.
        return categoryRepository.findById(id)
            .map(this::toResponse);
    }

    @Override
    public Flux<ProductCategoryResponse> listAll() {
        return categoryRepository.findAll(DEFAULT_SORT)
            .map(this::toResponse);
    }

    @Override
    public Mono<Page<ProductCategoryResponse>> pageBy(Pageable pageable) {
        // Keeps the caller's page and size, and falls back to DEFAULT_SORT only when the request
        // carries no sort.
        Sort sort = pageable.getSort().isSorted() ? pageable.getSort() : DEFAULT_SORT;
        PageRequest sortedPageable = PageRequest.of(
            pageable.getPageNumber(),
            pageable.getPageSize(),
            sort
        );
        // The query-by-example call is used here for its paging support. The probe is a newly
        // constructed category with no fields set by this code.
        Example<ProductCategory> example = Example.of(new ProductCategory());
        return categoryRepository.findBy(example, q -> q.page(sortedPageable))
            .map(p -> p.map(this::toResponse));
    }

    @Override
    public Flux<ProductCategoryResponse> listTree() {
        // Sorting before building the tree keeps roots and each children list in comparator order.
        return categoryRepository.findAll()
            .collectSortedList(CATEGORY_COMPARATOR)
            .flatMapMany(categories -> Flux.fromIterable(buildTree(categories)));
    }

    @Override
    public Mono<List<ProductCategoryResponse>> updatePosition(Long id,
            ProductCategoryPositionRequest request) {
        // A null parentId moves the category to the root level. A null beforeId appends it after
        // all target siblings.
        Long parentId = request.parentId();
        Long beforeId = request.beforeId();
        // All validation below works on this single in-memory snapshot rather than issuing further
        // queries.
        return categoryRepository.findAll()
            .collectList()
            .flatMap(categories -> {
                ProductCategory moved = categories.stream()
                    .filter(category -> category.getId().equals(id))
                    .findFirst()
                    .orElse(null);
                if (moved == null) {
                    return Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.category.notFound", new Object[] {id}, "Category not found"));
                }
                if (id.equals(parentId)) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.category.cannotSetSelfAsParent", null,
                        "Cannot set self as parent"));
                }
                if (parentId != null && categories.stream()
                    .noneMatch(category -> category.getId().equals(parentId))) {
                    return Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.category.parentNotFound", new Object[] {parentId},
                        "Parent category not found"));
                }
                // Walks up from the proposed parent. Reaching the moved id means the parent sits
                // inside the moved subtree. Example: with 1 above 2 above 3, moving 1 under 3
                // walks 3, 2, 1 and is rejected.
                if (parentId != null && isDescendant(categories, parentId, id)) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.category.circularReference", null,
                        "Cannot form circular reference"));
                }

                // The moved category is left out, so its old slot does not count when it stays
                // under the same parent.
                ArrayList<ProductCategory> targetSiblings = categories.stream()
                    .filter(category -> !category.getId().equals(id))
                    .filter(category -> Objects.equals(category.getParentId(), parentId))
                    .sorted(CATEGORY_COMPARATOR)
                    .collect(Collectors.toCollection(ArrayList::new));
                int insertIndex = targetSiblings.size();
                if (beforeId != null) {
                    // beforeId must be one of the target siblings. The moved id itself was
                    // filtered out, so beforeId equal to id also gives -1 and is rejected.
                    insertIndex = indexOf(targetSiblings, beforeId);
                    if (insertIndex < 0) {
                        return Mono.error(() -> new BadRequestException(
                            "problemDetail.ecommerce.category.invalidPosition", null,
                            "The target position is not a sibling of the moved category"));
                    }
                }

                Long originalParentId = moved.getParentId();
                // Example: siblings X, Y, Z with beforeId Y give insertIndex 1. The list becomes
                // X, M, Y, Z, which is renumbered 0 to 3.
                targetSiblings.add(insertIndex, moved);
                assignSortOrders(targetSiblings);
                // The entity in the snapshot is changed in place, so buildTree below sees the new
                // parent without reloading.
                moved.setParentId(parentId);
                moved.setUpdatedAt(Instant.now());

                // Every target sibling is saved, even those whose sortOrder did not change.
                ArrayList<ProductCategory> changed = new ArrayList<>(targetSiblings);
                // When the parent changes, the old siblings close the gap. Example: old P, M, Q
                // become P, Q, renumbered 0 and 1.
                if (!Objects.equals(originalParentId, parentId)) {
                    List<ProductCategory> originalSiblings = categories.stream()
                        .filter(category -> !category.getId().equals(id))
                        .filter(category -> Objects.equals(category.getParentId(), originalParentId))
                        .sorted(CATEGORY_COMPARATOR)
                        .toList();
                    assignSortOrders(originalSiblings);
                    changed.addAll(originalSiblings);
                }

                // The tree is built from the changed snapshot after the saves complete, not
                // re-read from the database.
                return transactionalOperator.transactional(categoryRepository.saveAll(changed))
                    .then(Mono.fromSupplier(() -> buildTree(categories)));
            });
    }

    /**
     * Each emitted id list feeds the next query for its children. An empty list stops expand. Ids
     * come out breadth-first, direct children first, and parentId itself is not included.
     */
    @Override
    public Flux<Long> getDescendantCategoryIds(Long parentId) {
        // Expand level by level from the direct children of parentId to collect all descendant IDs
        return findIdByParentIds(Set.of(parentId))
            .collectList()
            .filter(Predicate.not(Collection::isEmpty))
            .expand(ids -> findIdByParentIds(ids)
                .collectList()
                .filter(Predicate.not(Collection::isEmpty))
            )
            .flatMapIterable(Function.identity());
    }

    /**
     * Returns early for a null or empty collection, so no query with an empty IN list is built.
     */
    private Flux<Long> findIdByParentIds(@Nullable Collection<Long> parentIds) {
        if (CollectionUtils.isEmpty(parentIds)) {
            return Flux.empty();
        }
        // Selects only the id column, mapped straight to Long.
        return entityTemplate.select(ProductCategory.class)
            .as(Long.class)
            .matching(Query.query(Criteria.where("parentId").in(parentIds))
                .columns("id"))
            .all();
    }

    /**
     * Reads every category and keeps those with the same parent, where null means root. A null
     * sortOrder counts as 0. Reducing from -1 gives max + 1. Example: siblings 0, 2, 5 give 6, and
     * no siblings give 0.
     */
    private Mono<Integer> nextSortOrder(Long parentId) {
        return categoryRepository.findAll()
            .filter(category -> Objects.equals(category.getParentId(), parentId))
            .map(category -> Objects.requireNonNullElse(category.getSortOrder(), 0))
            .reduce(-1, Math::max)
            .map(max -> max + 1);
    }

    /**
     * Makes two passes: the first creates a response per id, and the second attaches each one to
     * its parent in sorted order. A category whose parent id is not in the list appears neither as
     * a root nor as a child.
     */
    private List<ProductCategoryResponse> buildTree(List<ProductCategory> categories) {
        List<ProductCategory> sortedCategories = categories.stream()
            .sorted(CATEGORY_COMPARATOR)
            .toList();
        Map<Long, ProductCategoryResponse> responseMap = new HashMap<>();
        sortedCategories.forEach(category -> responseMap.put(category.getId(),
            toResponse(category)));

        List<ProductCategoryResponse> roots = new ArrayList<>();
        for (ProductCategory category : sortedCategories) {
            ProductCategoryResponse response = responseMap.get(category.getId());
            if (category.getParentId() == null) {
                roots.add(response);
                continue;
            }
            ProductCategoryResponse parent = responseMap.get(category.getParentId());
            if (parent != null) {
                parent.getChildren().add(response);
            }
        }
        return roots;
    }

    /**
     * The visited set ends the walk with false if the stored parent links loop. A parent id
     * missing from the list also ends the chain.
     */
    private static boolean isDescendant(List<ProductCategory> categories, Long candidateId,
            Long ancestorId) {
        Map<Long, ProductCategory> categoryMap = new HashMap<>();
        categories.forEach(category -> categoryMap.put(category.getId(), category));
        HashSet<Long> visited = new HashSet<>();
        Long current = candidateId;
        while (current != null) {
            if (current.equals(ancestorId)) {
                return true;
            }
            if (!visited.add(current)) {
                return false;
            }
            ProductCategory category = categoryMap.get(current);
            current = category == null ? null : category.getParentId();
        }
        return false;
    }

    private static int indexOf(List<ProductCategory> categories, Long id) {
        for (int i = 0; i < categories.size(); i++) {
            if (Objects.equals(categories.get(i).getId(), id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Renumbers contiguously from zero in list order, replacing any gaps or duplicates.
     */
    private static void assignSortOrders(List<ProductCategory> siblings) {
        for (int i = 0; i < siblings.size(); i++) {
            siblings.get(i).setSortOrder(i);
        }
    }

    /**
     * A null parent means a root category and always passes.
     */
    private Mono<Void> validateParentExists(Long parentId) {
        if (parentId == null) {
            return Mono.empty();
        }
        return categoryRepository.existsById(parentId)
            .flatMap(exists -> {
                if (!exists) {
                    return Mono.error(() -> new NotFoundException(
                        "problemDetail.ecommerce.category.parentNotFound", new Object[] {parentId},
                        "Parent category not found"));
                }
                return Mono.empty();
            });
    }

    /**
     * Loads one ancestor per query and fails when an ancestor's parent is the category itself.
     * Example: with 1 above 2 above 3, moving 1 under 3 loads 3 (parent 2), then 2 (parent 1), and
     * errors. A missing ancestor ends the check without error.
     */
    private Mono<Void> checkCircularReference(Long categoryId, Long parentId) {
        if (parentId == null) {
            return Mono.empty();
        }
        return categoryRepository.findById(parentId)
            .flatMap(parent -> {
                if (parent.getParentId() == null) {
                    return Mono.empty();
                }
                if (parent.getParentId().equals(categoryId)) {
                    return Mono.error(() -> new BadRequestException(
                        "problemDetail.ecommerce.category.circularReference", null, "Cannot form circular reference"));
                }
                return checkCircularReference(categoryId, parent.getParentId());
            });
    }

    /**
     * With excludeId null, as on create, any existing row with the slug is a conflict. No match
     * completes empty.
     */
    private Mono<Void> validateSlugUniqueness(String slug, Long excludeId) {
        return categoryRepository.findBySlug(slug)
            .flatMap(existing -> {
                if (existing.getId().equals(excludeId)) {
                    return Mono.empty();
                }
                return Mono.error(() -> new BadRequestException(
                    "problemDetail.ecommerce.category.slugExists", new Object[] {slug}, "Category slug already exists"));
            })
            .then();
    }

    private ProductCategoryResponse toResponse(ProductCategory category) {
        ProductCategoryResponse response = new ProductCategoryResponse();
        response.setId(category.getId());
        response.setName(category.getName());
        response.setImage(category.getImage());
        response.setSlug(category.getSlug());
        response.setDescription(category.getDescription());
        response.setParentId(category.getParentId());
        response.setSortOrder(category.getSortOrder());
        response.setCreatedAt(category.getCreatedAt());
        response.setUpdatedAt(category.getUpdatedAt());
        // Each response gets its own mutable children list, which buildTree fills.
        response.setChildren(new ArrayList<>());
        return response;
    }
}
