/*
 * Builds the criteria query for regulatory parameter sets, using the base-class predicate without
 * a security layer. On top of it come a free-text filter over jurisdiction, name and source, and
 * exact filters on jurisdiction, year and status. The jurisdiction match ignores case, so "ZH" is
 * lowered to "zh" and matches stored "Zh" or "zh". Attributes are addressed by string names, so a
 * renamed field fails only when the query is built.
 */
package ch.horizon.finance.specification.tax;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.RegulatoryParameterSetSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class RegulatoryParameterSetSpecifications extends BaseSpecifications<RegulatoryParameterSet, RegulatoryParameterSetSearch> {

    @Override
    public Specification<RegulatoryParameterSet> findByCriteria(RegulatoryParameterSetSearch search) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, criteriaBuilder));

            // Filter (Jurisdiktion, Name, Quelle) (lowercase)
            search.getFilter().ifPresent(filter -> {
                // A blank or whitespace-only filter is skipped, so it does not turn into a pattern
                // that constrains rows.
                if (!filter.isBlank()) {
                    final String pattern = getFilterPatternLike(filter).toLowerCase();
                    // A row matches if any of the three lowercased columns fits. If both the
                    // free-text filter and the jurisdiction code are given, both must hold.
                    predicates.add(criteriaBuilder.or(
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("jurisdictionCode")), pattern),
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("name")), pattern),
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("source")), pattern)
                    ));
                }
            });

            // Filter nach Jurisdiktion (lowercase)
            search.getJurisdictionCode().ifPresent(jurisdictionCode ->
                    predicates.add(criteriaBuilder.equal(criteriaBuilder.lower(root.get("jurisdictionCode")), jurisdictionCode.toLowerCase())));

            // Filter nach Jahr
            search.getYear().ifPresent(year ->
                    predicates.add(criteriaBuilder.equal(root.get("year"), year)));

            // Filter nach Status
            search.getStatus().ifPresent(status ->
                    predicates.add(criteriaBuilder.equal(root.get("status"), status)));

            // All collected predicates, starting with the base one, must hold together.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
