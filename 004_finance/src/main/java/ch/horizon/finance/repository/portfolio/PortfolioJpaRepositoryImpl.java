/*
 * Lists portfolios ordered by the date of their newest snapshot, as Spring Data slices. A paged
 * call first reads the ordered ids for one page plus one extra id. A second query then loads the
 * entities for those ids, and their order is rebuilt in memory. The unpaged path and the id query
 * both use applySpecification and applyOrdering, so filtering and ordering are identical on both
 * paths.
 */
package ch.horizon.finance.repository.portfolio;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot_;
import ch.horizon.finance.model.portfolio.Portfolio_;

import jakarta.persistence.EntityManager;
import jakarta.persistence.TypedQuery;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Order;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.SliceImpl;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.query.QueryUtils;
import org.springframework.stereotype.Repository;

/**
 * The constructor hands the entity class and EntityManager to the base class, whose em field every
 * query here uses.
 */
@Repository
public class PortfolioJpaRepositoryImpl extends BaseRepositoryJpaSpec<Portfolio> implements PortfolioJpaRepository {
    public PortfolioJpaRepositoryImpl(EntityManager em) {
        super(Portfolio.class, em);
    }

    @Override
    public Slice<Portfolio> findAllByLatestValuationDate(Specification<Portfolio> specification,
                                                         Pageable pageable,
                                                         Sort.Direction direction) {
        Objects.requireNonNull(specification, "Specification must not be null");
        Objects.requireNonNull(pageable, "Pageable must not be null");
        Objects.requireNonNull(direction, "Direction must not be null");

        CriteriaBuilder builder = em.getCriteriaBuilder();
        // Without paging, every matching portfolio is returned in one slice, ordered as in the
        // paged path.
        if (pageable.isUnpaged()) {
            return new SliceImpl<>(findAllOrdered(specification, pageable, direction, builder));
        }

        // one id more than the page size is fetched to detect a following slice
        List<Long> resultIds = findOrderedIds(specification, pageable, direction, builder);
        // With a page size of 20 and 21 ids returned, hasNext is true and only the first 20 ids
        // are loaded.
        boolean hasNext = resultIds.size() > pageable.getPageSize();
        List<Long> pageIds = hasNext ? resultIds.subList(0, pageable.getPageSize()) : resultIds;
        // This call applies the specification again, and it receives ids only, so any ordering
        // must come from pageIds.
        List<Portfolio> content = findPageContent(specification, pageIds, builder);
        return new SliceImpl<>(content, pageable, hasNext);
    }

    private List<Portfolio> findAllOrdered(Specification<Portfolio> specification, Pageable pageable, Sort.Direction direction, CriteriaBuilder builder) {
        CriteriaQuery<Portfolio> query = builder.createQuery(Portfolio.class);
        Root<Portfolio> portfolio = query.from(Portfolio.class);

        applySpecification(specification, query, portfolio, builder);
        applyOrdering(query, portfolio, pageable, direction, builder);

        return em.createQuery(query).getResultList();
    }

    /**
     * Math.toIntExact throws ArithmeticException for offsets beyond int range. The limit of page
     * size plus one is what lets the caller detect a next slice.
     */
    private List<Long> findOrderedIds(Specification<Portfolio> specification, Pageable pageable, Sort.Direction direction, CriteriaBuilder builder) {
        CriteriaQuery<Long> query = builder.createQuery(Long.class);
        Root<Portfolio> portfolio = query.from(Portfolio.class);

        query.select(portfolio.get(Portfolio_.id));
        applySpecification(specification, query, portfolio, builder);
        applyOrdering(query, portfolio, pageable, direction, builder);

        TypedQuery<Long> typedQuery = em.createQuery(query);
        typedQuery.setFirstResult(Math.toIntExact(pageable.getOffset()));
        typedQuery.setMaxResults(pageable.getPageSize() + 1);

        return typedQuery.getResultList();
    }

    private void applyOrdering(CriteriaQuery<?> query, Root<Portfolio> portfolio, Pageable pageable, Sort.Direction direction, CriteriaBuilder builder) {
        // A correlated subquery takes the greatest snapshot date of the current portfolio within
        // the same tenant. It is null for a portfolio without snapshots.
        Subquery<LocalDate> latestValuationDate = query.subquery(LocalDate.class);
        Root<PortfolioSnapshot> snapshot = latestValuationDate.from(PortfolioSnapshot.class);
        latestValuationDate.select(builder.greatest(snapshot.get(PortfolioSnapshot_.snapshotDate)));
        latestValuationDate.where(
                builder.equal(snapshot.get(PortfolioSnapshot_.portfolio), portfolio),
                builder.equal(snapshot.get("tenantId"), portfolio.get("tenantId"))
        );

        // The sort keys apply in this order: the no-snapshot flag, the snapshot date in the
        // requested direction, the pageable's own sort, then name and id. For example, with
        // descending direction, dates of day 20, day 10 and none sort as 20, 10, none.
        List<Order> orders = new ArrayList<>();
        // portfolios without any snapshot are always placed last
        orders.add(builder.asc(builder.selectCase()
                .when(builder.isNull(latestValuationDate), 1)
                .otherwise(0)));
        orders.add(direction.isDescending() ? builder.desc(latestValuationDate) : builder.asc(latestValuationDate));
        orders.addAll(QueryUtils.toOrders(pageable.getSort(), portfolio, builder));
        // Name and then id as the final keys give a total order, so ties on the date never shift
        // rows between pages.
        orders.add(builder.asc(portfolio.get(Portfolio_.name)));
        orders.add(builder.asc(portfolio.get(Portfolio_.id)));
        query.orderBy(orders);
    }

    private List<Portfolio> findPageContent(Specification<Portfolio> specification, List<Long> pageIds, CriteriaBuilder builder) {
        // An empty page returns at once and no query is issued.
        if (pageIds.isEmpty()) {
            return List.of();
        }

        CriteriaQuery<Portfolio> query = builder.createQuery(Portfolio.class);
        Root<Portfolio> portfolio = query.from(Portfolio.class);
        Predicate specificationPredicate = specification.toPredicate(portfolio, query, builder);
        Predicate pagePredicate = portfolio.get(Portfolio_.id).in(pageIds);

        // Distinct prevents joins added by the specification from returning a portfolio more than
        // once.
        query.select(portfolio).distinct(true);
        query.where(specificationPredicate == null
                ? pagePredicate
                : builder.and(specificationPredicate, pagePredicate));

        // restore the order of the previously fetched ids
        Map<Long, Portfolio> portfoliosById = new LinkedHashMap<>();
        // The LinkedHashMap is keyed by id and then read back in pageIds order. Any id with no
        // loaded entity, such as a portfolio no longer matching the specification, is filtered
        // out, so a slice can hold fewer rows than the page size.
        em.createQuery(query).getResultList().forEach(result -> portfoliosById.put(result.getId(), result));
        return pageIds.stream()
                .map(portfoliosById::get)
                .filter(Objects::nonNull)
                .toList();
    }

    private void applySpecification(Specification<Portfolio> specification, CriteriaQuery<?> query, Root<Portfolio> portfolio, CriteriaBuilder builder) {
        // A null predicate leaves the query without a WHERE clause, so every portfolio matches.
        Predicate predicate = specification.toPredicate(portfolio, query, builder);
        if (predicate != null) {
            query.where(predicate);
        }
    }
}
