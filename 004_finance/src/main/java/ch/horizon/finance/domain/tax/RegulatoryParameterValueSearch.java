/*
 * Filters parameter values by an optional parameter set id and can load that set. Lombok skips the
 * parameterSetId getter because the hand-written Optional getter already exists.
 */
package ch.horizon.finance.domain.tax;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RegulatoryParameterValueSearch extends BaseSearch {
  private Long parameterSetId;
  private boolean fetchParameterSet = false;

  public Optional<Long> getParameterSetId() {
    return Optional.ofNullable(parameterSetId);
  }
}
