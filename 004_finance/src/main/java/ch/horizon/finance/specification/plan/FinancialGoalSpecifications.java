/*
 * Builds the financial goal query specification. Filters mostly act on the goal's cashflow
 * definition: text on its name, projection and persona ids, and further reference ids added
 * through CashflowSpecificationSupport; the goal priority is read from the goal itself. When the
 * search asks for relations and the query returns goals, the definition and its projection,
 * persona and target portfolio are fetch-joined in the same query. All predicates are joined with
 * and.
 */
package ch.horizon.finance.specification.plan;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowDefinition_;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoal_;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.Projection_;
import ch.horizon.finance.specification.cashflow.CashflowSpecificationSupport;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class FinancialGoalSpecifications
    extends BaseSecuritySpecifications<FinancialGoal, FinancialGoalSearch> {

  @Override
  public Specification<FinancialGoal> findByCriteria(FinancialGoalSearch aSearch) {

    return (Specification<FinancialGoal> & Serializable) (final Root<FinancialGoal> aRoot,
        final CriteriaQuery<?> aQuery, final CriteriaBuilder aCB) -> {

      final List<Predicate> predicates = new ArrayList<>();

      // Parameters
      final Path<CashflowDefinition> aDefinition = aRoot.get(FinancialGoal_.definition);

      // Add BaseEntity/Security parameters
      predicates.add(super.findByCriteria(aSearch).toPredicate(aRoot, aQuery, aCB));

      // Filter for definition name
      aSearch.getFilter().ifPresent(aFilter -> {

        if (aFilter.length() > 0) {

          // Lowercased pattern plus lower() on the column gives a case-insensitive match on the
          // definition name.
          final String filterLike = getFilterPatternLike(aFilter).toLowerCase();

          predicates.add(aCB.or(aCB.like(
              aCB.lower(aDefinition.get(CashflowDefinition_.name)), filterLike)));
        }
      });

      // Reference parameters
      aSearch.getProjectionId().ifPresent(projectionId ->
          predicates.add(aCB.equal(aDefinition.get(CashflowDefinition_.projection).get(Projection_.id), projectionId)));
      // The shared helper appends its predicates to the same list, so they are combined with and
      // along with the others.
      CashflowSpecificationSupport.addReferencePredicates(aSearch, aDefinition, aCB, predicates);
      aSearch.getPersonaId().ifPresent(personaId ->
          predicates.add(aCB.equal(aDefinition.get(CashflowDefinition_.persona).get(Persona_.id), personaId)));
      aSearch.getPriority().ifPresent(priority ->
          predicates.add(aCB.equal(aRoot.get(FinancialGoal_.goalPriority), priority)));

      // Fetch joins are added only when the query selects FinancialGoal; a count query built from
      // the same specification has result type Long and skips them, since a fetch without its
      // owner in the select list is rejected.
      if (aSearch.isFetchRelations() && aQuery.getResultType().equals(FinancialGoal.class)) {

        // Left fetch joins keep goals whose definition relations are null while loading present
        // ones eagerly.
        final var definition = aRoot.fetch(FinancialGoal_.definition, JoinType.LEFT);
        definition.fetch(CashflowDefinition_.projection, JoinType.LEFT);
        definition.fetch(CashflowDefinition_.persona, JoinType.LEFT);
        // The portfolio is fetched through the target projection portfolio in one chained left
        // join.
        definition.fetch(CashflowDefinition_.targetProjectionPortfolio, JoinType.LEFT)
            .fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);

        // Distinct collapses duplicate goal rows that the joins could produce.
        aQuery.distinct(true);
      }

      return aCB.and(predicates.toArray(new Predicate[0]));
    };
  }
}
