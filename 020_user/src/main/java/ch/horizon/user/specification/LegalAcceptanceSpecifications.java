/*
 * Builds a JPA Criteria specification that narrows legal acceptance records by the fields set on a
 * search object, on top of the condition the base class builds. Each set field adds one predicate
 * and all are joined with AND, so an unset field places no limit. When the flags ask for it, the
 * user and tenant are loaded in the same query, except when the query returns a Long.
 */
package ch.horizon.user.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.user.domain.LegalAcceptanceSearch;
import ch.horizon.user.model.LegalAcceptance;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class LegalAcceptanceSpecifications extends BaseSpecifications<LegalAcceptance, LegalAcceptanceSearch> {

	@Override
	public Specification<LegalAcceptance> findByCriteria(final LegalAcceptanceSearch search) {
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

			// A blank filter is ignored; otherwise one OR clause matches it case-insensitively
			// against version or locale.
			search.getFilter().filter(filter -> !filter.isBlank()).ifPresent(filter -> {
				String pattern = getFilterPatternLike(filter).toLowerCase();
				predicates.add(cb.or(cb.like(cb.lower(root.get("documentVersion")), pattern),
				    cb.like(cb.lower(root.get("locale")), pattern)));
			});
			search.getUserId().ifPresent(userId -> predicates.add(cb.equal(root.get("user").get("id"), userId)));
			search.getTenantId()
			    .ifPresent(tenantId -> predicates.add(cb.equal(root.get("tenant").get("id"), tenantId)));
			search.getAppId().ifPresent(appId -> predicates.add(cb.equal(root.get("appId"), appId)));
			search.getDocumentType().ifPresent(type -> predicates.add(cb.equal(root.get("documentType"), type)));
			search.getDocumentVersion()
			    .ifPresent(version -> predicates.add(cb.equal(root.get("documentVersion"), version)));

			// fetch joins are skipped for count queries
			if (query.getResultType() != Long.class) {
				// A count query selects no entity for fetched data to attach to, hence the guard;
				// an absent flag means no fetch.
				if (search.getFetchUser().orElse(false)) {
					root.fetch("user", JoinType.LEFT);
				}
				if (search.getFetchTenant().orElse(false)) {
					root.fetch("tenant", JoinType.LEFT);
				}
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}
}
