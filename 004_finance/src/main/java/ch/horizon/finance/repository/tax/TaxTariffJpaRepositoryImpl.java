/*
 * Supplies the JPA implementation of the tax-tariff base repository by binding the shared base
 * class to the tariff entity class and the entity manager.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepositoryJpaSpec;
import ch.horizon.finance.model.tax.TaxTariff;

import jakarta.persistence.EntityManager;

public class TaxTariffJpaRepositoryImpl extends BaseRepositoryJpaSpec<TaxTariff>
    implements TaxTariffJpaRepository {

  public TaxTariffJpaRepositoryImpl(EntityManager entityManager) {
    super(TaxTariff.class, entityManager);
  }
}
