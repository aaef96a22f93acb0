/*
 * Builds the criteria query for scenario searches. It starts from the base-class security
 * predicate, then adds a case-insensitive name/description filter and an exact category match. It
 * can optionally fetch the asset parameter collection. All conditions are AND-ed, so each supplied
 * criterion narrows the result.
 */
package ch.horizon.finance.specification.simulation;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.Scenario_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ScenarioSpecifications extends BaseSecuritySpecifications<Scenario, ScenarioSearch> {

    @Override
    public Specification<Scenario> findByCriteria(ScenarioSearch search) {
        return (root, query, cb) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Fetch AssetParameters (Eager Loading)
            if (search.isFetchAssetParameters() && query.getResultType().equals(Scenario.class)) {
                // A left join keeps scenarios that have no asset parameters. The fetch is skipped
                // for non-entity result types such as counts, where fetch joins are not allowed.
                root.fetch(Scenario_.assetParameters, JoinType.LEFT);
                query.distinct(true); // Duplikate durch den Collection-Join vermeiden
            }

            // Filter (Name, Beschreibung)
            search.getFilter().ifPresent(filterValue -> {
                if (!filterValue.isEmpty()) {
                    // Both the pattern and the columns are lowercased, so the match ignores case.
                    // A null description only fails that branch, so a row can still match through
                    // its name.
                    final String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.or(
                            cb.like(cb.lower(root.get(Scenario_.name)), filterPattern),
                            cb.like(cb.lower(root.get(Scenario_.description)), filterPattern)));
                }
            });

            // Filter nach Kategorie
            search.getCategory().ifPresent(cat ->
                    predicates.add(cb.equal(root.get(Scenario_.category), cat))
            );

            // With no optional criteria set, the result is just the base predicate.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
