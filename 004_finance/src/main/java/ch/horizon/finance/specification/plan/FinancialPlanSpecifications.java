/*
 * Builds the financial plan query specification. After the inherited base and security predicate
 * it applies an optional id allow-list, an id exclusion list and a text filter. The text filter
 * matches name or description and, if requested, the name of the plan's active projection through
 * a correlated subquery. All predicates are joined with and.
 */
package ch.horizon.finance.specification.plan;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.plan.FinancialPlanProjectionCriteria;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.plan.FinancialPlan_;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class FinancialPlanSpecifications
    extends BaseSecuritySpecifications<FinancialPlan, FinancialPlanSearch> {

  @Override
  public Specification<FinancialPlan> findByCriteria(FinancialPlanSearch aSearch) {

    return (Specification<FinancialPlan> & Serializable) (final Root<FinancialPlan> aRoot,
        final CriteriaQuery<?> aQuery, final CriteriaBuilder aCB) -> {

      final List<Predicate> predicates = new ArrayList<>();

      // Add BaseEntity/Security parameters
      predicates.add(super.findByCriteria(aSearch).toPredicate(aRoot, aQuery, aCB));

      // A null id list means no id restriction, while an empty list means match nothing; for
      // example ids [] yields a false disjunction and no plans.
      if (aSearch.getIds() != null) {
        predicates.add(aSearch.getIds().isEmpty()
            ? aCB.disjunction()
            : aRoot.get(FinancialPlan_.id).in(aSearch.getIds()));
      }
      if (!aSearch.getExcludedIds().isEmpty()) {
        // Plans whose id is in the excluded list are removed with a negated in().
        predicates.add(aRoot.get(FinancialPlan_.id).in(aSearch.getExcludedIds()).not());
      }

      // Filter for name and description, optionally including active Projection name
      aSearch.getFilter().ifPresent(aFilter -> {

        if (aFilter.length() > 0) {

          final String filterLike = getFilterPatternLike(aFilter).toLowerCase();

          // The plan matches if either its name or its description contains the lowercased
          // pattern.
          Predicate matchesPredicate = aCB.or(
              aCB.like(aCB.lower(aRoot.get(FinancialPlan_.name)), filterLike),
              aCB.like(aCB.lower(aRoot.get(FinancialPlan_.description)), filterLike));

          if (aSearch.isIncludeActiveProjectionName()) {

            // Match the name of the plan's active Projection within the same tenant.
            final Subquery<Long> projectionSubquery = aQuery.subquery(Long.class);
            final Root<Projection> projectionRoot = projectionSubquery.from(Projection.class);
            // The subquery looks for the projection whose id equals the latestId built with true,
            // or the one built with false when the first is null; it must also share the plan's
            // tenant and have a name matching the pattern.
            projectionSubquery.select(projectionRoot.get(Projection_.id)).where(
                aCB.equal(projectionRoot.get(Projection_.id), aCB.coalesce(
                    FinancialPlanProjectionCriteria.latestId(aRoot, aQuery, aCB, true),
                    FinancialPlanProjectionCriteria.latestId(aRoot, aQuery, aCB, false))),
                aCB.equal(projectionRoot.get(Projection_.tenantId), aRoot.get(FinancialPlan_.tenantId)),
                aCB.like(aCB.lower(projectionRoot.get(Projection_.name)), filterLike));

            // Exists makes the projection match an alternative to the name or description match
            // rather than an extra requirement.
            matchesPredicate = aCB.or(matchesPredicate, aCB.exists(projectionSubquery));
          }

          predicates.add(matchesPredicate);
        }
      });

      // Every predicate in the list must hold, so the filter only narrows the base, id and
      // exclusion conditions.
      return aCB.and(predicates.toArray(new Predicate[0]));
    };
  }
}
