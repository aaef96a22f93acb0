/*
 * Binds the generic JPA base repository to the Scenario entity and registers it as a Spring
 * repository bean, adding no queries of its own.
 */
package ch.horizon.finance.repository.simulation;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.simulation.Scenario;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ScenarioJpaRepositoryImpl extends BaseRepositoryJpaSpec<Scenario>
		implements ScenarioJpaRepository {

	public ScenarioJpaRepositoryImpl(EntityManager em) {
		super(Scenario.class, em);
	}
	
}
