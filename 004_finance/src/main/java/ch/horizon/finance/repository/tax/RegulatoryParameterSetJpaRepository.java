/*
 * Declares the base repository contract for regulatory parameter sets and adds no queries of its
 * own.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.tax.RegulatoryParameterSet;

public interface RegulatoryParameterSetJpaRepository extends BaseRepository<RegulatoryParameterSet> {
}
