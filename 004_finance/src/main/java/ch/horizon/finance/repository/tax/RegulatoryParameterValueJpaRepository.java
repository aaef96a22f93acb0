/*
 * Declares the base repository contract for regulatory parameter values, with no extra queries.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;

public interface RegulatoryParameterValueJpaRepository extends BaseRepository<RegulatoryParameterValue> {
}
