/*
 * Builds a JPA Criteria specification for privacy cases from a search object, adding one predicate
 * per set field to the base class's condition and joining them all with AND. A free-text filter,
 * owner, tenant, app, type, status and a due cutoff can each narrow the result, and absent values
 * leave it wider. Fetch flags can load the user, tenant and assigned user in the same query when
 * the query does not return a Long.
 */
package ch.horizon.user.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.user.domain.PrivacyCaseSearch;
import ch.horizon.user.model.PrivacyCase;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class PrivacyCaseSpecifications extends BaseSpecifications<PrivacyCase, PrivacyCaseSearch> {

	@Override
	public Specification<PrivacyCase> findByCriteria(PrivacyCaseSearch search) {
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

			// The lowered pattern is checked against summary, requester email and notes, and a
			// match in any one of them keeps the row.
			search.getFilter().filter(filter -> !filter.isBlank()).ifPresent(filter -> {
				String pattern = getFilterPatternLike(filter).toLowerCase();
				predicates.add(cb.or(new Predicate[] {
				    cb.like(cb.lower(root.get("summary")), pattern),
				    cb.like(cb.lower(root.get("requesterEmail")), pattern),
				    cb.like(cb.lower(root.get("notes")), pattern) }));
			});
			search.getUserId().ifPresent(userId -> predicates.add(cb.equal(root.get("user").get("id"), userId)));
			search.getTenantId()
			    .ifPresent(tenantId -> predicates.add(cb.equal(root.get("tenant").get("id"), tenantId)));
			search.getAppId().ifPresent(appId -> predicates.add(cb.equal(root.get("appId"), appId)));
			search.getCaseType().ifPresent(type -> predicates.add(cb.equal(root.get("caseType"), type)));
			search.getStatus().ifPresent(status -> predicates.add(cb.equal(root.get("status"), status)));
			// The bound is inclusive: a case due exactly at the cutoff is kept.
			search.getDueBefore()
			    .ifPresent(dueBefore -> predicates.add(cb.lessThanOrEqualTo(root.get("dueAt"), dueBefore)));

			// fetch joins are skipped for count queries
			if (query.getResultType() != Long.class) {
				if (search.getFetchUser().orElse(false)) {
					root.fetch("user", JoinType.LEFT);
				}
				if (search.getFetchTenant().orElse(false)) {
					root.fetch("tenant", JoinType.LEFT);
				}
				if (search.getFetchAssignedToUser().orElse(false)) {
					root.fetch("assignedToUser", JoinType.LEFT);
				}
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

}
