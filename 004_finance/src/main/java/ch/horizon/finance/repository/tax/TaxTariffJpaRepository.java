/*
 * Declares the base repository contract for tax tariffs, with no extra queries.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.tax.TaxTariff;

public interface TaxTariffJpaRepository extends BaseRepository<TaxTariff> {
}
