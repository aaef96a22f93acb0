/*
 * Supplies the JPA implementation of the tax-context base repository by binding the shared base
 * class to the context entity class and the entity manager.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.tax.TaxContext;

import jakarta.persistence.EntityManager;

public class TaxContextJpaRepositoryImpl extends BaseRepositoryJpaSpec<TaxContext>
    implements TaxContextJpaRepository {

  public TaxContextJpaRepositoryImpl(EntityManager entityManager) {
    super(TaxContext.class, entityManager);
  }
}
