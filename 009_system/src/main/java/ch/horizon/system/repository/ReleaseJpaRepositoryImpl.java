/*
 * Release repository on BaseRepositoryJpaSpec, with a single-result lookup that takes a lock.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.system.model.Release;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;
import jakarta.persistence.TypedQuery;

import java.util.Optional;

import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

public class ReleaseJpaRepositoryImpl extends BaseRepositoryJpaSpec<Release> implements ReleaseJpaRepository {

	public ReleaseJpaRepositoryImpl(final EntityManager em) {
		super(Release.class, em);
	}

	@Override
	public Optional<Release> findOneForUpdate(final Specification<Release> spec) {
		final TypedQuery<Release> query = getQuery(spec, Sort.unsorted());
		// The pessimistic write lock stops other transactions from writing the matched rows until
		// this transaction ends. It needs an active transaction.
		query.setLockMode(LockModeType.PESSIMISTIC_WRITE);

		// All matching rows are fetched and locked, and then the first one is returned. No match
		// gives Optional.empty. Since the query is unsorted, which of several matches comes first
		// is not fixed.
		return query.getResultList().stream().findFirst();
	}
}
