/*
 * Declares the base repository contract for tax contexts, with no extra queries.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.tax.TaxContext;

public interface TaxContextJpaRepository extends BaseRepository<TaxContext> {
}
