/*
 * Builds the JPA criteria used to query releases: a free-text search over version and title, exact
 * matches on version or status, and two app-scoped predicates. The app-scoped predicates use
 * correlated subqueries over changelog entries. A release counts as relevant to an app only when
 * at least one of its changelog entries lists that app among its identifiers.
 * ChangelogEntryService uses these predicates to find the newest published release and the
 * releases a user still has to acknowledge.
 */
package ch.horizon.system.specification;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.system.domain.ReleaseSearch;
import ch.horizon.system.model.ChangelogEntry;
import ch.horizon.system.model.ChangelogEntry_;
import ch.horizon.system.model.Release;
import ch.horizon.system.model.ReleaseAcknowledgement;
import ch.horizon.system.model.ReleaseAcknowledgement_;
import ch.horizon.system.model.ReleaseStatus;
import ch.horizon.system.model.Release_;

import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;
import jakarta.persistence.criteria.Subquery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class ReleaseSpecifications extends BaseSpecifications<Release, ReleaseSearch> {

    @Override
    public Specification<Release> findByCriteria(final ReleaseSearch search) {
        return (root, query, cb) -> {

            List<Predicate> predicates = new ArrayList<>();

            predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

            // An empty filter adds nothing. Otherwise a release matches when either its version or
            // its title matches the pattern, compared in lower case.
            search.getFilter().ifPresent(filterValue -> {
                if (!filterValue.isEmpty()) {
                    String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
                    predicates.add(
                        cb.or(
                            cb.like(cb.lower(root.get(Release_.releaseVersion)), filterPattern),
                            cb.like(cb.lower(root.get(Release_.title)), filterPattern)));
                }
            });

            return cb.and(predicates.toArray(new Predicate[0]));
        };
    }

    public Specification<Release> byReleaseVersion(String releaseVersion) {
        return (root, query, cb) -> cb.equal(root.get(Release_.releaseVersion), releaseVersion);
    }

    public Specification<Release> byStatus(ReleaseStatus status) {
        return (root, query, cb) -> cb.equal(root.get(Release_.status), status);
    }

    public Specification<Release> isRelevantForAppAndUnacknowledged(AppIdentifier appIdentifier, Long userId) {
        return (root, query, cb) -> {
            // This is a correlated EXISTS. The subquery selects a constant for each changelog
            // entry of the outer release whose appIdentifiers collection contains the given app,
            // so only whether such an entry exists matters.
            Subquery<Integer> changelogSub = query.subquery(Integer.class);
            Root<ChangelogEntry> changelogRoot = changelogSub.from(ChangelogEntry.class);
            changelogSub.select(cb.literal(1));
            changelogSub.where(
                cb.equal(changelogRoot.get(ChangelogEntry_.release), root),
                cb.isMember(appIdentifier, changelogRoot.get(ChangelogEntry_.appIdentifiers))
            );

            // Collects the ids of every release this user has acknowledged, and the outer release
            // must not be in that set. With acknowledgements for releases 3 and 5, a published,
            // relevant release 5 is excluded while release 6 is kept.
            Subquery<Long> ackSub = query.subquery(Long.class);
            Root<ReleaseAcknowledgement> ackRoot = ackSub.from(ReleaseAcknowledgement.class);
            ackSub.select(ackRoot.get(ReleaseAcknowledgement_.release).get(Release_.id));
            ackSub.where(cb.equal(ackRoot.get(ReleaseAcknowledgement_.userId), userId));

            return cb.and(
                cb.equal(root.get(Release_.status), ReleaseStatus.PUBLISHED),
                cb.exists(changelogSub),
                cb.not(cb.in(root.get(Release_.id)).value(ackSub))
            );
        };
    }

    public Specification<Release> isPublishedAndRelevantForApp(AppIdentifier appIdentifier) {
        return (root, query, cb) -> {
            // A null app yields an always-false disjunction, so the query returns no releases
            // instead of building the membership test with null.
            if (appIdentifier == null) {
                return cb.disjunction();
            }

            Subquery<Integer> changelogSub = query.subquery(Integer.class);
            Root<ChangelogEntry> changelogRoot = changelogSub.from(ChangelogEntry.class);
            changelogSub.select(cb.literal(1));
            changelogSub.where(
                cb.equal(changelogRoot.get(ChangelogEntry_.release), root),
                cb.isMember(appIdentifier, changelogRoot.get(ChangelogEntry_.appIdentifiers))
            );

            return cb.and(
                cb.equal(root.get(Release_.status), ReleaseStatus.PUBLISHED),
                cb.exists(changelogSub)
            );
        };
    }
}
