/*
 * Builds the criteria for acknowledgement searches by joining the base criteria with optional
 * release-id and user-id equality predicates using AND. Null fields are skipped. A search with
 * both set finds one user's acknowledgement of one release, while a search with neither matches
 * everything the base criteria allow.
 */
package ch.horizon.system.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.system.domain.ReleaseAcknowledgementSearch;
import ch.horizon.system.model.ReleaseAcknowledgement;
import ch.horizon.system.model.ReleaseAcknowledgement_;
import ch.horizon.system.model.Release_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ReleaseAcknowledgementSpecifications extends BaseSpecifications<ReleaseAcknowledgement, ReleaseAcknowledgementSearch> {

    @Override
    public Specification<ReleaseAcknowledgement> findByCriteria(final ReleaseAcknowledgementSearch search) {
        return (root, query, cb) -> {

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            if (search.getReleaseId() != null) {
                predicates.add(cb.equal(root.get(ReleaseAcknowledgement_.release).get(Release_.id), search.getReleaseId()));
            }

            if (search.getUserId() != null) {
                predicates.add(cb.equal(root.get(ReleaseAcknowledgement_.userId), search.getUserId()));
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
