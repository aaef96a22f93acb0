/*
 * Adds a lookup for the brackets of one tariff in a fixed order.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.finance.model.tax.TaxBracket;
import ch.horizon.finance.model.tax.TaxTariff;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface TaxBracketRepository extends TaxBracketJpaRepository {
  /**
   * Results are sorted by sortOrder ascending, and thresholdAmount ascending breaks ties. The
   * query is derived from the method name.
   */
  List<TaxBracket> findByTariffOrderBySortOrderAscThresholdAmountAsc(TaxTariff tariff);
}
