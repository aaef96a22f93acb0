/*
 * Builds the criteria query for regulatory parameter values from the base-class predicate, a
 * case-insensitive free-text filter and an optional parameter-set id. The parameter set can
 * optionally be fetched. Conditions are AND-ed, and attributes are referenced by string names that
 * must match the entity fields.
 */
package ch.horizon.finance.specification.tax;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.RegulatoryParameterValueSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class RegulatoryParameterValueSpecifications extends BaseSpecifications<RegulatoryParameterValue, RegulatoryParameterValueSearch> {

    @Override
    public Specification<RegulatoryParameterValue> findByCriteria(RegulatoryParameterValueSearch search) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, criteriaBuilder));

            // Freitext (parameterKey, description)
            search.getFilter().ifPresent(filter -> {
                // Whitespace-only filters are ignored rather than becoming a pattern.
                if (!filter.isBlank()) {
                    // The pattern is lowercased to match the lowercased parameterKey and
                    // description, making the search case-insensitive.
                    final String pattern = getFilterPatternLike(filter).toLowerCase();
                    predicates.add(criteriaBuilder.or(
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("parameterKey")), pattern),
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("description")), pattern)
                    ));
                }
            });

            // parameterSetId
            search.getParameterSetId().ifPresent(parameterSetId ->
                    predicates.add(criteriaBuilder.equal(root.get("parameterSet").get("id"), parameterSetId)));

            // Join fetch
            if (search.isFetchParameterSet() && query.getResultType().equals(RegulatoryParameterValue.class)) {
                // The fetch applies only when the query selects the entity, so count queries built
                // from the same specification do not carry a fetch join.
                root.fetch("parameterSet", JoinType.LEFT);
            }

            // When the parameter-set id is given, it compares the related set's id, so only values
            // that belong to that set remain.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
