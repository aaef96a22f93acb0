/*
 * Filters regulatory parameter sets by jurisdiction code, year and status. Each criterion is
 * optional and is read back wrapped in Optional.
 */
package ch.horizon.finance.domain.tax;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.tax.RegulatoryParameterSetStatus;

import java.util.Optional;

import lombok.Setter;

/**
 * Lombok generates only setters here. The hand-written getters return Optional, so there is no
 * getter that returns the raw nullable value.
 */
@Setter
public class RegulatoryParameterSetSearch extends BaseSearch {
  private String jurisdictionCode;
  private Integer year;
  private RegulatoryParameterSetStatus status;

  public Optional<String> getJurisdictionCode() {
    return Optional.ofNullable(jurisdictionCode);
  }

  public Optional<Integer> getYear() {
    return Optional.ofNullable(year);
  }

  public Optional<RegulatoryParameterSetStatus> getStatus() {
    return Optional.ofNullable(status);
  }
}
