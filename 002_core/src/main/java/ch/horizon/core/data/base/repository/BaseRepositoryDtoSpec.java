package ch.horizon.core.data.base.repository;

import ch.horizon.core.data.base.dto.DtoOrderProvider;
import ch.horizon.core.data.base.dto.DtoSelectionProvider;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * Base repository class for DTO-based data operations using JPA Criteria API.
 * This class provides methods to query entities and their corresponding DTOs,
 * including support for pagination and sorting.
 */
public class BaseRepositoryDtoSpec {

    @PersistenceContext
    protected final EntityManager em;

    /**
     * Constructor for the repository, initializing the EntityManager.
     *
     * @param entityManager JPA EntityManager
     */
    public BaseRepositoryDtoSpec(EntityManager entityManager) {
        this.em = entityManager;
    }

    /**
     * Find all entities matching the specified criteria, projecting results
     * into DTOs with optional sorting and result limiting.
     * <p>
     * Returns an unbounded {@code List<D>} — callers must ensure the specification constrains the result size. Prefer
     * {@link #findAllPageBy(Class, Class, Specification, DtoSelectionProvider, Pageable)} for large
     * datasets.
     *
     * @param entityClass       the entity class
     * @param dtoClass          the DTO class
     * @param specification     the specification to filter entities (null for all)
     * @param selectionProvider provider of select criteria
     * @param orderProvider     provider of order criteria (can be null)
     * @param maxResults        maximum number of results (null for unlimited)
     * @param <T>               entity type
     * @param <D>               DTO type
     * @return list of matching DTOs
     */
    public <T, D> List<D> findAllBy(
            Class<T> entityClass,
            Class<D> dtoClass,
            Specification<T> specification,
            DtoSelectionProvider<T, D> selectionProvider,
            DtoOrderProvider<T> orderProvider,
            Integer maxResults) {

        // Selection, filter and ordering are all built against this one root. Providers must use
        // the root passed to them.
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<D> query = cb.createQuery(dtoClass);
        Root<T> root = query.from(entityClass);

        // 1. Apply selection
        query.select(selectionProvider.getSelection(cb, root));

        // 2. Apply criteria dynamically (Specification)
        Predicate predicate = Optional.ofNullable(specification)
                .map(spec -> spec.toPredicate(root, query, cb))
                .orElse(cb.conjunction());
        // A null specification becomes cb.conjunction(), an always-true predicate, so every row
        // matches.
        query.where(predicate);

        // 3. Apply ordering if provided
        if (orderProvider != null) {
            // Without an order provider the database decides row order, so with maxResults the
            // returned subset is not fixed.
            query.orderBy(orderProvider.getOrders(cb, root));
        }

        // A maxResults of null, zero or a negative value leaves the query unlimited. For example,
        // 0 returns every matching row.
        TypedQuery<D> typedQuery = em.createQuery(query);

        // 4. Apply result limit if provided
        if (maxResults != null && maxResults > 0) {
            typedQuery.setMaxResults(maxResults);
        }

        return typedQuery.getResultList();
    }

    /**
     * Find all entities matching the specified criteria with pagination support.
     *
     * @param entityClass       the entity class
     * @param dtoClass          the DTO class
     * @param specification     the specification to filter entities (null for all)
     * @param selectionProvider provider of select criteria
     * @param pageable          pagination and sorting information
     * @param <T>               entity type
     * @param <D>               DTO type
     * @return page of matching DTOs
     */
    public <T, D> Page<D> findAllPageBy(
            Class<T> entityClass,
            Class<D> dtoClass,
            Specification<T> specification,
            DtoSelectionProvider<T, D> selectionProvider,
            Pageable pageable) {

        CriteriaBuilder cb = em.getCriteriaBuilder();

        // Phase 1: Count total elements (without selection/ordering for performance)
        long total = countEntities(entityClass, specification, cb);
        // With no matching rows the data query is skipped, and the empty page still carries the
        // requested pageable.
        if (total == 0) {
            return Page.empty(pageable);
        }

        // Phase 2: Fetch paginated data (with selection and ordering)
        CriteriaQuery<D> query = cb.createQuery(dtoClass);
        // The count query's root and predicate are bound to that query, so the specification is
        // applied again against this new root.
        Root<T> root = query.from(entityClass);

        // 1. Apply selection
        query.select(selectionProvider.getSelection(cb, root));

        // 2. Apply criteria dynamically (Specification)
        Predicate predicate = Optional.ofNullable(specification)
                .map(spec -> spec.toPredicate(root, query, cb))
                .orElse(cb.conjunction());
        query.where(predicate);

        // 3. Apply ordering from Pageable
        applySorting(query, root, cb, pageable.getSort());

        // 4. Create typed query with pagination
        TypedQuery<D> typedQuery = em.createQuery(query);
        // The offset is page number times page size. For example, page 3 of size 20 starts at row
        // 60.
        typedQuery.setFirstResult((int) pageable.getOffset());
        typedQuery.setMaxResults(pageable.getPageSize());

        List<D> dtos = typedQuery.getResultList();
        // The total comes from the separate count, not from the number of rows fetched for this
        // page.
        return new PageImpl<>(dtos, pageable, total);
    }

    /**
     * Count entities matching the specification.
     *
     * @param entityClass   the entity class
     * @param specification the specification to filter entities (null for all)
     * @param cb            the criteria builder
     * @param <T>           entity type
     * @return count of matching entities
     */
    private <T> long countEntities(Class<T> entityClass, Specification<T> specification, CriteriaBuilder cb) {
        CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
        Root<T> root = countQuery.from(entityClass);
        countQuery.select(cb.count(root));

        // The count applies only the specification, since selection and ordering do not change the
        // number of matching rows.
        Predicate predicate = Optional.ofNullable(specification)
                .map(spec -> spec.toPredicate(root, countQuery, cb))
                .orElse(cb.conjunction());
        countQuery.where(predicate);

        return em.createQuery(countQuery).getSingleResult();
    }

    /**
     * Apply Spring Data Sort to Criteria ORDER BY clause.
     *
     * @param query the criteria query
     * @param root  the entity root
     * @param cb    the criteria builder
     * @param sort  the Spring Data sort specification
     * @param <T>   entity type
     * @param <D>   DTO type
     */
    private <T, D> void applySorting(CriteriaQuery<D> query, Root<T> root, CriteriaBuilder cb, Sort sort) {
        // An unsorted request leaves the query's ordering as it is. A sorted request sets ORDER BY
        // to exactly these properties.
        if (sort.isUnsorted()) {
            return;
        }

        List<Order> orders = sort.stream()
                .map(order -> {
                    // Each sort property must name an attribute of the root entity itself, because
                    // the string is passed unchanged to root.get.
                    Path<Object> path = root.get(order.getProperty());
                    return order.isAscending() ? cb.asc(path) : cb.desc(path);
                })
                .collect(Collectors.toList());

        query.orderBy(orders);
    }
}
