/*
 * Builds the tenant search query from the base criteria plus optional filters, all joined with
 * AND. Each supplied field narrows the result, and a search with none of them leaves only the base
 * predicate.
 */
package ch.horizon.tenant.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.Tenant_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class TenantSpecifications extends BaseSpecifications<Tenant, TenantSearch> {

    @Override
    public Specification<Tenant> findByCriteria(final TenantSearch search) {
        return (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            // The inherited criteria are evaluated first and kept as one predicate among the
            // others.
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // Filter (searches across identifier and name)
            search.getFilter().ifPresent(filterValue -> {
                // An empty filter string adds no condition.
                if (!filterValue.isEmpty()) {
                    // Both the pattern and the columns are lower-cased, so a filter of "Acme"
                    // matches a name stored as "ACME" in either the identifier or the name.
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.or(
                            cb.like(cb.lower(root.get(Tenant_.identifier)), filterPattern),
                            cb.like(cb.lower(root.get(Tenant_.name)), filterPattern)
                    ));
                }
            });

            // Identifier (case-insensitive exact match)
            if (search.getIdentifier().isPresent()) {
                String searchIdentifier = search.getIdentifier().get().toLowerCase();
                // This is an exact match, not LIKE, so a partial identifier finds nothing here and
                // only the filter matches partial text.
                predicates.add(cb.equal(cb.lower(root.get(Tenant_.identifier)), searchIdentifier));
            }

            // Name (case-insensitive exact match)
            if (search.getName().isPresent()) {
                String searchName = search.getName().get().toLowerCase();
                predicates.add(cb.equal(cb.lower(root.get(Tenant_.name)), searchName));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
