/*
 * Builds the JPA criteria filter for searching recurring streams through their cash-flow
 * definition. The inherited base predicate is ANDed with a name filter, a projection id, the
 * shared reference filters, a persona id and the stream type. For entity queries it can fetch-join
 * the definition with its projection, persona and target portfolio.
 */
package ch.horizon.finance.specification.cashflow;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.model.cashflow.CashflowDefinition;
import ch.horizon.finance.model.cashflow.CashflowDefinition_;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStream_;
import ch.horizon.finance.model.persona.Persona_;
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
public class RecurringStreamSpecifications extends BaseSecuritySpecifications<RecurringStream, RecurringStreamSearch> {

    @Override
    public Specification<RecurringStream> findByCriteria(RecurringStreamSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // All definition-based filters below navigate from this one path.
            Path<CashflowDefinition> definition = root.get(RecurringStream_.definition);
            search.getFilter().ifPresent(filterValue -> {
                // An empty filter string adds no predicate, so the search is not reduced to a bare
                // wildcard.
                if (!filterValue.isEmpty()) {
                    // The pattern from the inherited getFilterPatternLike is lower-cased and
                    // compared with the lower-cased definition name, giving a case-insensitive
                    // match.
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.or(cb.like(
                            cb.lower(definition.get(CashflowDefinition_.name)),
                            filterPattern)));
                }
            });

            // The projection id is ANDed with the reference predicates added next, so it further
            // narrows the ORed projection and persona references.
            search.getProjectionId().ifPresent(id -> predicates.add(cb.equal(
                    definition.get(CashflowDefinition_.projection).get(Projection_.id), id)));
            CashflowSpecificationSupport.addReferencePredicates(search, definition, cb, predicates);
            // The persona id equality is ANDed separately from the referenced persona ids. If both
            // are given, the stream's persona must equal this id, and the shared check must also
            // pass.
            search.getPersonaId().ifPresent(id -> predicates.add(cb.equal(
                    definition.get(CashflowDefinition_.persona).get(Persona_.id), id)));
            // The stream type is matched by exact equality on the stream itself, not on the
            // definition.
            search.getType().ifPresent(type -> predicates.add(cb.equal(root.get(RecurringStream_.type), type)));

            // The fetch is skipped for count and projection queries, whose result type is not
            // RecurringStream, so no fetch join appears where there is no selected owner entity.
            if (search.isFetchRelations() && query.getResultType().equals(RecurringStream.class)) {
                // LEFT fetch joins keep streams whose definition lacks a projection, persona or
                // target portfolio.
                final Fetch<RecurringStream, CashflowDefinition> definitionFetch =
                        root.fetch(RecurringStream_.definition, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.projection, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.persona, JoinType.LEFT);
                definitionFetch.fetch(CashflowDefinition_.targetProjectionPortfolio, JoinType.LEFT)
                        .fetch(ProjectionPortfolio_.portfolio, JoinType.LEFT);
                // Distinct collapses duplicate RecurringStream rows that the fetch joins can
                // produce.
                query.distinct(true);
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
