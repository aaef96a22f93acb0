/*
 * Adds a lookup for the tariff of one type within a given parameter set.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.TaxTariff;
import ch.horizon.finance.model.tax.TaxTariffType;

import java.util.Optional;

import org.springframework.stereotype.Repository;

@Repository
public interface TaxTariffRepository extends TaxTariffJpaRepository {
  /**
   * Returns an empty Optional when the set has no tariff of that type. The query is derived from
   * the method name.
   */
  Optional<TaxTariff> findByParameterSetAndTariffType(
      RegulatoryParameterSet parameterSet, TaxTariffType tariffType);
}
