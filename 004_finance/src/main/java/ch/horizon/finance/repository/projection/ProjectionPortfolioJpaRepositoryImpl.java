/*
 * Binds the generic JPA base repository to ProjectionPortfolio by passing the entity class and
 * entity manager to the parent, and registers it as a Spring repository.
 */
package ch.horizon.finance.repository.projection;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.projection.ProjectionPortfolio;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class ProjectionPortfolioJpaRepositoryImpl extends BaseRepositoryJpaSpec<ProjectionPortfolio>
		implements ProjectionPortfolioJpaRepository {

	public ProjectionPortfolioJpaRepositoryImpl(EntityManager em) {
		super(ProjectionPortfolio.class, em);
	}

}
