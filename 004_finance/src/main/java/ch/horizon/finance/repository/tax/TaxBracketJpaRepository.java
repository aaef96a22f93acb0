/*
 * Declares the base repository contract for tax brackets, with no extra queries.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.tax.TaxBracket;

public interface TaxBracketJpaRepository extends BaseRepository<TaxBracket> {
}
