/*
 * Builds the JPA criteria filter for projection target allocations. The predicate from
 * BaseSpecifications' findByCriteria, kept only when it is non-null, is ANDed with an optional
 * equality on the owning projection's id.
 */
package ch.horizon.finance.specification.projection;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.finance.domain.projection.ProjectionTargetAllocationSearch;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation_;

import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ProjectionTargetAllocationSpecifications extends BaseSpecifications<ProjectionTargetAllocation, ProjectionTargetAllocationSearch> {

    @Override
    public Specification<ProjectionTargetAllocation> findByCriteria(final ProjectionTargetAllocationSearch search) {
        return (Specification<ProjectionTargetAllocation> & Serializable) (root, query, cb) -> {
            final Specification<ProjectionTargetAllocation> spec = super.findByCriteria(search);
            final Predicate predicate = spec.toPredicate(root, query, cb);

            final List<Predicate> predicates = new ArrayList<>();
            // Skipping a null base predicate keeps nulls out of the array passed to cb.and. With
            // no predicates at all, the conjunction is true and every allocation matches.
            if (predicate != null) {
                predicates.add(predicate);
            }

            if (search.getProjectionId() != null) {
                // The id is addressed by the string "id" rather than through the metamodel, so
                // that name must match the projection's id attribute, and a mismatch shows up only
                // when the query is built.
                predicates.add(cb.equal(root.get(ProjectionTargetAllocation_.projection)
                        .get("id"), search.getProjectionId()));
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }

}
