/*
 * Supplies the JPA implementation of the tax-bracket base repository by binding the shared base
 * class to the bracket entity class and the entity manager.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.tax.TaxBracket;

import jakarta.persistence.EntityManager;

public class TaxBracketJpaRepositoryImpl extends BaseRepositoryJpaSpec<TaxBracket>
    implements TaxBracketJpaRepository {

  public TaxBracketJpaRepositoryImpl(EntityManager entityManager) {
    super(TaxBracket.class, entityManager);
  }
}
