/*
 * Filters tax tariffs by parameter set id, tariff type and jurisdiction code, each of them
 * optional, and can load the parameter set.
 */
package ch.horizon.finance.domain.tax;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.tax.TaxTariffType;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

/**
 * Lombok generates the setters and isFetchParameterSet but skips the three getters written by
 * hand, which return Optional instead of the nullable field.
 */
@Getter
@Setter
public class TaxTariffSearch extends BaseSearch {
  private Long parameterSetId;
  private TaxTariffType tariffType;
  private String jurisdictionCode;
  private boolean fetchParameterSet = false;

  public Optional<Long> getParameterSetId() {
    return Optional.ofNullable(parameterSetId);
  }

  public Optional<TaxTariffType> getTariffType() {
    return Optional.ofNullable(tariffType);
  }

  public Optional<String> getJurisdictionCode() {
    return Optional.ofNullable(jurisdictionCode);
  }
}
