/*
 * Adds a lookup that loads the parameter values belonging to one parameter set.
 */
package ch.horizon.finance.repository.tax;

import ch.horizon.finance.model.tax.RegulatoryParameterSet;
import ch.horizon.finance.model.tax.RegulatoryParameterValue;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public interface RegulatoryParameterValueRepository extends RegulatoryParameterValueJpaRepository {
  /**
   * Spring Data derives this query from the method name, and the result order is not specified.
   */
  List<RegulatoryParameterValue> findByParameterSet(RegulatoryParameterSet parameterSet);
}
