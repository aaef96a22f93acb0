/*
 * Builds the criteria query for tax tariffs from the base-class predicate plus several optional
 * filters. These are a case-insensitive free-text match on jurisdiction code and name, and
 * equality on parameter-set id and tariff type. There is also a case-insensitive exact
 * jurisdiction match. All conditions are AND-ed, so if both the free text and the jurisdiction
 * code are given, a tariff must satisfy both. Attributes are looked up by string name.
 */
package ch.horizon.finance.specification.tax;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.TaxTariffSearch;
import ch.horizon.finance.model.tax.TaxTariff;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class TaxTariffSpecifications extends BaseSpecifications<TaxTariff, TaxTariffSearch> {

    @Override
    public Specification<TaxTariff> findByCriteria(TaxTariffSearch search) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, criteriaBuilder));

            // Freitext (jurisdictionCode, name)
            search.getFilter().ifPresent(filter -> {
                // Blank filters are skipped, so whitespace alone does not restrict the result.
                if (!filter.isBlank()) {
                    // The lowercased pattern is compared with the lowercased columns. For example,
                    // a jurisdiction code stored as "ZH" is checked as "zh".
                    final String pattern = getFilterPatternLike(filter).toLowerCase();
                    predicates.add(criteriaBuilder.or(
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("jurisdictionCode")), pattern),
                            criteriaBuilder.like(criteriaBuilder.lower(root.get("name")), pattern)
                    ));
                }
            });

            // parameterSetId
            search.getParameterSetId().ifPresent(parameterSetId ->
                    predicates.add(criteriaBuilder.equal(root.get("parameterSet").get("id"), parameterSetId)));

            // tariffType
            search.getTariffType().ifPresent(tariffType ->
                    predicates.add(criteriaBuilder.equal(root.get("tariffType"), tariffType)));

            // jurisdictionCode exakt (case-insensitive)
            search.getJurisdictionCode().ifPresent(jurisdictionCode ->
                    predicates.add(criteriaBuilder.equal(criteriaBuilder.lower(root.get("jurisdictionCode")), jurisdictionCode.toLowerCase())));

            // Join fetch
            if (search.isFetchParameterSet() && query.getResultType().equals(TaxTariff.class)) {
                // This fetch is limited to entity results, because queries with another result
                // type cannot carry a fetch join.
                root.fetch("parameterSet", JoinType.LEFT);
            }

            // The base predicate is always included, so the result is never less restrictive than
            // the base-class criteria.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
