/*
 * Supplies the JPA implementation of the parameter-set base repository by binding the shared base
 * class to the entity class and the injected entity manager.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;

import jakarta.persistence.EntityManager;

public class RegulatoryParameterSetJpaRepositoryImpl extends BaseRepositoryJpaSpec<RegulatoryParameterSet>
    implements RegulatoryParameterSetJpaRepository {

  public RegulatoryParameterSetJpaRepositoryImpl(EntityManager entityManager) {
    // Passes the entity class so that the base class knows which entity it reads and writes.
    super(RegulatoryParameterSet.class, entityManager);
  }
}
