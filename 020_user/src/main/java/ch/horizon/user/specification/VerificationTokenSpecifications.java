/*
 * Builds a JPA Criteria specification for verification tokens that adds an exact token match to
 * the base class's condition and can load the owning user in the same query.
 */
package ch.horizon.user.specification;

import ch.horizon.core.data.base.specification.BaseSpecifications;
import ch.horizon.user.domain.VerificationTokenSearch;
import ch.horizon.user.model.VerificationToken;
import ch.horizon.user.model.VerificationToken_;

import jakarta.persistence.criteria.Predicate;

import java.util.ArrayList;
import java.util.List;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

@Service
public class VerificationTokenSpecifications extends BaseSpecifications<VerificationToken, VerificationTokenSearch> {

	@Override
	public Specification<VerificationToken> findByCriteria(final VerificationTokenSearch search) {
		return (root, query, cb) -> {
			List<Predicate> predicates = new ArrayList<>();
			predicates.add(super.findByCriteria(search).toPredicate(root, query, cb));

			// A present token, even an empty string, adds an equality clause; only an absent one
			// is skipped.
			search.getToken()
			    .ifPresent(token -> predicates.add(cb.equal(root.get(VerificationToken_.token), token)));

			if (search.isFetchUser()) {
				// The fetch is an inner join, so tokens without a user drop out.
				root.fetch(VerificationToken_.user);
			}
			return cb.and(predicates.toArray(new Predicate[0]));
		};
	}

}
