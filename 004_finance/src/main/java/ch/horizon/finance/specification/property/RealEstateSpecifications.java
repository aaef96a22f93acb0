/*
 * Builds the JPA criteria query for real estate searches by starting from the base-class security
 * predicate and narrowing it with optional owner and free-text filters. All parts are AND-ed
 * together, so each criterion the search supplies can only shrink the result. When the search asks
 * for it, the owner association is fetch-joined so that owners load with the real estate rows.
 */
package ch.horizon.finance.specification.property;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.model.persona.Persona_;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.property.RealEstate_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class RealEstateSpecifications extends BaseSecuritySpecifications<RealEstate, RealEstateSearch> {

    @Override
    public Specification<RealEstate> findByCriteria(RealEstateSearch search) {
        return (root, query, cb) -> {
            final List<Predicate> predicates = new ArrayList<>();

            // Standard Criteria der Basisklasse
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Filter auf Owner IDs
            if (!search.getOwnerIds().isEmpty()) {
                // This is added only when ids are given, so an empty list leaves owners
                // unrestricted instead of matching nothing.
                predicates.add(root.get(RealEstate_.owner).get(Persona_.id).in(search.getOwnerIds()));
            }

            // Filter (Name, Beschreibung)
            search.getFilter().ifPresent(filterValue -> {
                if (!filterValue.isEmpty()) {
                    // Lowercasing the pattern and both columns makes the match case-insensitive. A
                    // row with a null description can still match through its name.
                    final String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.or(
                            cb.like(cb.lower(root.get(RealEstate_.name)), filterPattern),
                            cb.like(cb.lower(root.get(RealEstate_.description)), filterPattern)
                    ));
                }
            });

            // Fetch Owner (Eager Loading) Flag im Search Objekt muss auf true gesetzt sein
            if (search.isFetchOwner() && query.getResultType().equals(RealEstate.class)) {
                // The fetch is only added when the query selects the entity itself, which keeps it
                // out of queries with another result type, such as counts.
                root.fetch(RealEstate_.owner, JoinType.LEFT);
                // Distinct removes any repeated root rows that the join produces.
                query.distinct(true);
            }

            // Without any optional criteria, only the base predicate remains.
            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
