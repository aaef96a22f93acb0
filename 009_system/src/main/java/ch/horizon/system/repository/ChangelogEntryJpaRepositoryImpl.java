/*
 * Implements the changelog entry repository on BaseRepositoryJpaSpec.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.system.model.ChangelogEntry;

import jakarta.persistence.EntityManager;

public class ChangelogEntryJpaRepositoryImpl extends BaseRepositoryJpaSpec<ChangelogEntry> implements ChangelogEntryJpaRepository {

	/**
	 * Passes the entity class so the base class builds ChangelogEntry queries with the injected
	 * EntityManager.
	 */
	public ChangelogEntryJpaRepositoryImpl(final EntityManager em) {
		super(ChangelogEntry.class, em);
	}
}
