/*
 * Builds a JPA Criteria specification for users that adds case-insensitive email matching to the
 * base class's condition and can fetch each user's tenant in the same query.
 */
package ch.horizon.user.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.user.domain.UserSearch;
import ch.horizon.user.model.User;
import ch.horizon.user.model.User_;

import jakarta.persistence.criteria.JoinType;
import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class UserSpecifications extends BaseSpecifications<User, UserSearch> {

	@Override
	public Specification<User> findByCriteria(final UserSearch search) {
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

			// Only an empty string is skipped here, so a filter of spaces still adds a partial
			// email match.
			search.getFilter().ifPresent(filterValue -> {
				if (!filterValue.isEmpty()) {
					String filterPattern = getFilterPatternLike(filterValue).toLowerCase();
					predicates.add(cb.like(cb.lower(root.get(User_.email)), filterPattern));
				}
			});

			// Both sides are lowercased, so input ABC finds a stored abc; this is an exact match,
			// not a partial one.
			if (search.getEmail().isPresent()) {
				String searchName = search.getEmail().get().toLowerCase();
				predicates.add(cb.equal(cb.lower(root.get(User_.email)), searchName));
			}

			// fetch joins are skipped for count queries
			if (search.getFetchTenant().orElse(false) && query.getResultType() != Long.class) {
				// A left join keeps users that have no tenant.
				root.fetch(User_.tenant, JoinType.LEFT);
			}

			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}
}
