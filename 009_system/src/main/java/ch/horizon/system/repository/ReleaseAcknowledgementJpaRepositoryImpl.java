/*
 * Implements the release acknowledgement repository on BaseRepositoryJpaSpec.
 */
package ch.horizon.system.repository;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.system.model.ReleaseAcknowledgement;

import jakarta.persistence.EntityManager;

public class ReleaseAcknowledgementJpaRepositoryImpl extends BaseRepositoryJpaSpec<ReleaseAcknowledgement> implements ReleaseAcknowledgementJpaRepository {

	/**
	 * Passes the entity class so the base class builds ReleaseAcknowledgement queries with the
	 * injected EntityManager.
	 */
	public ReleaseAcknowledgementJpaRepositoryImpl(final EntityManager em) {
		super(ReleaseAcknowledgement.class, em);
	}
}
