/*
 * Builds the criteria query for tax brackets: the base-class predicate, optionally narrowed to one
 * tariff id, with an optional fetch of the tariff. Both conditions are AND-ed.
 */
package ch.horizon.finance.specification.tax;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.tax.TaxBracketSearch;
import ch.horizon.finance.model.tax.TaxBracket;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class TaxBracketSpecifications extends BaseSpecifications<TaxBracket, TaxBracketSearch> {

    @Override
    public Specification<TaxBracket> findByCriteria(TaxBracketSearch search) {
        return (root, query, criteriaBuilder) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, criteriaBuilder));

            // tariffId
            search.getTariffId().ifPresent(tariffId ->
                    predicates.add(criteriaBuilder.equal(root.get("tariff").get("id"), tariffId)));

            // Join fetch
            if (search.isFetchTariff() && query.getResultType().equals(TaxBracket.class)) {
                // The fetch is only added for entity results, so queries with another result type,
                // such as counts, stay free of fetch joins.
                root.fetch("tariff", JoinType.LEFT);
            }

            // If no tariff id is given, brackets of all tariffs pass and only the base predicate
            // applies.
            return criteriaBuilder.and(predicates.toArray(new Predicate[0]));
        };
    }
}
