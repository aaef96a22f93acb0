/*
 * Builds the JPA criteria query used to search companies. The criteria inherited from the base
 * class are applied first. A non-empty filter text then adds a case-insensitive match on the
 * company name, and all conditions are joined with AND.
 */
package ch.horizon.partner.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.partner.domain.CompanySearch;
import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Company_;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class CompanySpecifications extends BaseSpecifications<Company, CompanySearch> {

    @Override
    public Specification<Company> findByCriteria(final CompanySearch search) {

        // The intersection cast makes the lambda serializable as well as a Specification, so the
        // returned object can be serialized along with whatever holds it.
        return (Specification<Company> & Serializable)(root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();

            // The parent's criteria are turned into one predicate for this same root and query, so
            // the base conditions still apply alongside the name filter.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            search.getFilter().ifPresent(filterValue -> {
                // An empty filter string adds no condition, so it behaves like an absent filter.
                if (!filterValue.isEmpty()) {                    
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    // The pattern and the name column are both lowercased, which makes the match
                    // ignore case.
                    predicates.add(cb.like(cb.lower(root.get(Company_.name)), filterPattern));
                }
            });

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
