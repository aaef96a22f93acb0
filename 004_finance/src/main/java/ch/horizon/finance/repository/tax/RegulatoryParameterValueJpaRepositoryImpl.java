/*
 * Supplies the JPA implementation of the parameter-value base repository by binding the shared
 * base class to the value entity class and the entity manager.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;

import jakarta.persistence.EntityManager;

public class RegulatoryParameterValueJpaRepositoryImpl extends BaseRepositoryJpaSpec<RegulatoryParameterValue>
    implements RegulatoryParameterValueJpaRepository {

  public RegulatoryParameterValueJpaRepositoryImpl(EntityManager entityManager) {
    super(RegulatoryParameterValue.class, entityManager);
  }
}
