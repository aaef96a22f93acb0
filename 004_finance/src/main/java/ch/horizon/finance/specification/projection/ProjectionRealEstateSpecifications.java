/*
 * Builds the JPA criteria filter for a projection's real-estate entries: the inherited base
 * predicate, an optional equality on the projection id, and, on request, a fetch join that loads
 * each entry's real estate in the same query.
 */
package ch.horizon.finance.specification.projection;

import ch.horizon.core.data.base.specification.BaseSecuritySpecifications;
import ch.horizon.finance.domain.projection.ProjectionRealEstateSearch;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionRealEstate_;
import ch.horizon.finance.model.projection.Projection_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Component;

@Component
public class ProjectionRealEstateSpecifications extends BaseSecuritySpecifications<ProjectionRealEstate, ProjectionRealEstateSearch> {

    @Override
    public Specification<ProjectionRealEstate> findByCriteria(ProjectionRealEstateSearch search) {
        return (Specification<ProjectionRealEstate> & Serializable) (root, query, cb) -> {
            List<Predicate> predicates = new ArrayList<>();
            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // A null projection id puts no restriction on the projection.
            if (search.getProjectionId() != null) {
                predicates.add(cb.equal(root.get(ProjectionRealEstate_.projection).get(Projection_.id), search.getProjectionId()));
            }

            // The fetch is added only when the query selects this entity. A count query selects a
            // number instead and skips it, since a fetch join needs its owner in the selection,
            // and DISTINCT keeps entries from repeating.
            if (search.isFetchRealEstate() && query.getResultType().equals(ProjectionRealEstate.class)) {
                root.fetch(ProjectionRealEstate_.realEstate, JoinType.LEFT);
                query.distinct(true);
            }

            return cb.and(predicates.toArray(Predicate[]::new));
        };
    }
}
