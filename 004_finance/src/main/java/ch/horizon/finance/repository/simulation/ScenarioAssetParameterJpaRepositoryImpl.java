/*
 * Binds the generic JPA base repository to ScenarioAssetParameter by passing the entity class and
 * entity manager to the parent, and registers it as a Spring repository.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ScenarioAssetParameterJpaRepositoryImpl extends BaseRepositoryJpaSpec<ScenarioAssetParameter>
		implements ScenarioAssetParameterJpaRepository {

	public ScenarioAssetParameterJpaRepositoryImpl(EntityManager em) {
		super(ScenarioAssetParameter.class, em);
	}

}
