/*
 * Builds a JPA Criteria specification for password reset tokens that adds an exact token match to
 * the base class's condition and can load the owning user in the same query.
 */
package ch.horizon.user.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.user.domain.PasswordResetTokenSearch;
import ch.horizon.user.model.PasswordResetToken;
import ch.horizon.user.model.PasswordResetToken_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class PasswordResetTokenSpecifications extends BaseSpecifications<PasswordResetToken, PasswordResetTokenSearch> {

	@Override
	public Specification<PasswordResetToken> findByCriteria(final PasswordResetTokenSearch search) {
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));
			// A null or empty token adds no clause, so the result is not narrowed by token.
			if (search.getToken() != null && !search.getToken().isEmpty()) {
				predicates.add(cb.equal(root.get(PasswordResetToken_.token), search.getToken()));
			}
			if (search.isFetchUser()) {
				// With no join type given the fetch is an inner join, so tokens without a user
				// drop out.
				root.fetch(PasswordResetToken_.user);
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}
}
