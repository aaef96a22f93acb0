/*
 * Builds the JPA criteria for changelog-entry searches. It combines the base criteria, a
 * case-insensitive description filter, a release-id match and optional fetch joins, all joined
 * with AND.
 */
package ch.horizon.system.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.system.domain.ChangelogEntrySearch;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogEntry_;
import ch.horizon.system.model.Release_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ChangelogEntrySpecifications extends BaseSpecifications<ChangelogEntry, ChangelogEntrySearch> {

    @Override
    public Specification<ChangelogEntry> findByCriteria(final ChangelogEntrySearch search) {
        return (root, query, cb) -> {

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // An empty filter string adds no predicate. Otherwise the pattern from
            // getFilterPatternLike is lower-cased and matched against the lower-cased description,
            // so matching ignores case.
            search.getFilter().ifPresent(filterValue -> {
                if (!filterValue.isEmpty()) {
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(cb.like(cb.lower(root.get(ChangelogEntry_.description)), filterPattern));
                }
            });

            if (search.getReleaseId() != null) {
                predicates.add(cb.equal(root.get(ChangelogEntry_.release).get(Release_.id), search.getReleaseId()));
            }

            // Fetch joins are applied only when the query returns ChangelogEntry itself, so count
            // queries built from the same specification stay plain. distinct is needed because the
            // left fetch of the collection yields one row per identifier. An entry tagged for
            // three apps would otherwise come back three times.
            if (search.getFetchAppIdentifiers().orElse(false) && query.getResultType().equals(ChangelogEntry.class)) {
                root.fetch(ChangelogEntry_.appIdentifiers, JoinType.LEFT);
                query.distinct(true);
            }

            // Release is a single-valued association, so fetching it does not multiply rows and
            // needs no distinct.
            if (search.getFetchRelease().orElse(false) && query.getResultType().equals(ChangelogEntry.class)) {
                root.fetch(ChangelogEntry_.release, JoinType.LEFT);
            }

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }
}
