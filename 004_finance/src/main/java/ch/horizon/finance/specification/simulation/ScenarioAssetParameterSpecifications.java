/*
 * Builds the criteria query for scenario asset parameters. It combines the base-class security
 * predicate with optional scenario and asset-class equality filters, and can fetch the scenario.
 * When the scenario is requested, an extra predicate requires the scenario and the parameter to
 * share a tenant id. Every predicate is AND-ed.
 */
package ch.horizon.finance.specification.simulation;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.simulation.ScenarioAssetParameterSearch;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter_;
import ch.horizon.finance.model.simulation.Scenario_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ScenarioAssetParameterSpecifications extends BaseSecuritySpecifications<ScenarioAssetParameter, ScenarioAssetParameterSearch> {

    @Override
    public Specification<ScenarioAssetParameter> findByCriteria(final ScenarioAssetParameterSearch search) {
        return (root, query, cb) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Fetch Scenario (Eager Loading) Flag im Search Objekt muss auf true gesetzt sein
            if (search.isFetchScenario()) {
                // This tenant check is added for every result type, including counts, so count and
                // content queries filter the same rows. Navigating through scenario also excludes
                // parameters that have no scenario.
                predicates.add(cb.equal(root.get(ScenarioAssetParameter_.scenario).get(Scenario_.tenantId), root.get(ScenarioAssetParameter_.tenantId)));
                if (query.getResultType().equals(ScenarioAssetParameter.class)) {
                    // The inner fetch is only used for entity results, because a fetch join cannot
                    // be used when the entity is not selected.
                    root.fetch(ScenarioAssetParameter_.scenario , JoinType.INNER);
                }
            }

            // Filter nach Scenario ID
            search.getScenarioId().ifPresent(scenarioId ->
                    predicates.add(cb.equal(root.get(ScenarioAssetParameter_.scenario).get(Scenario_.id), scenarioId)));

            // Filter nach Asset Class
            search.getAssetClass().ifPresent(assetClass ->
                    predicates.add(cb.equal(root.get(ScenarioAssetParameter_.assetClass), assetClass)));

            // The scenario id filter compares the related scenario's id, so it matches only
            // parameters attached to that scenario.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
