/*
 * Binds the generic JPA base repository to the RealEstate entity and registers it as a Spring
 * repository bean, adding no queries of its own.
 */
package ch.horizon.finance.repository.property;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.property.RealEstate;

import jakarta.persistence.EntityManager;

import org.springframework.stereotype.Repository;

@Repository
public class RealEstateJpaRepositoryImpl extends BaseRepositoryJpaSpec<RealEstate>
		implements RealEstateJpaRepository {

	public RealEstateJpaRepositoryImpl(EntityManager em) {
		super(RealEstate.class, em);
	}

}
