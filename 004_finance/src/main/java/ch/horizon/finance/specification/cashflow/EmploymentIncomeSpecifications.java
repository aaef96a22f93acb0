/*
 * Builds the JPA criteria filter for searching employment incomes through their cash-flow
 * definition. The inherited base predicate is combined with a name filter, a projection id and the
 * shared reference filters from CashflowSpecificationSupport. For entity queries it can also
 * fetch-join the definition, its related entities and the pension fund configuration chain in a
 * single query.
 */
package ch.horizon.finance.specification.cashflow;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowDefinition_;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.EmploymentIncome_;
import ch.horizon.finance.model.pension.PensionFundConfiguration_;
import ch.horizon.finance.model.projection.ProjectionPortfolio_;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.Fetch;
import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class EmploymentIncomeSpecifications extends BaseSecuritySpecifications<EmploymentIncome, EmploymentIncomeSearch> {

    @Override
    public Specification<EmploymentIncome> findByCriteria(EmploymentIncomeSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // One path to the definition serves the name, projection and reference filters below.
            Path<CashflowDefinition> definition = root.get(EmploymentIncome_.definition);
            search.getFilter().ifPresent(filterValue -> {
                // An empty filter string is ignored, so it does not produce a match-all pattern.
                if (!filterValue.isEmpty()) {
                    // The pattern comes from the inherited getFilterPatternLike and is
                    // lower-cased. It is compared with the lower-cased definition name, which
                    // makes the match case-insensitive.
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.or(cb.like(
                            cb.lower(definition.get(CashflowDefinition_.name)),
                            filterPattern)));
                }
            });

            // A single projection id filter is ANDed with the reference predicates, so it narrows
            // whatever the ORed projection or persona references allow.
            search.getProjectionId().ifPresent(id -> predicates.add(cb.equal(
                    definition.get(CashflowDefinition_.projection).get(Projection_.id), id)));
            CashflowSpecificationSupport.addReferencePredicates(search, definition, cb, predicates);

            // Relations are fetched only when the query selects EmploymentIncome itself, so count
            // queries never carry fetch joins.
            if (search.isFetchRelations() && query.getResultType().equals(EmploymentIncome.class)) {
                // Every fetch is a LEFT join, so incomes whose definition lacks a projection,
                // persona or target portfolio are still returned.
                final Fetch<EmploymentIncome, CashflowDefinition> definitionFetch =
                        root.fetch(EmploymentIncome_.definition, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.projection, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.persona, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.targetProjectionPortfolio, JoinType.LEFT)
                        .fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);
                // The pension fund configuration is fetched down to the portfolio of its target
                // projection portfolio. This avoids separate loads when those values are read
                // later.
                root.fetch(EmploymentIncome_.pensionFundConfiguration, JoinType.LEFT)
                        .fetch(PensionFundConfiguration_.targetProjectionPortfolio, JoinType.LEFT)
                        .fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);
                // Distinct removes duplicate root rows that the joined fetches can produce.
                query.distinct(true);
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
