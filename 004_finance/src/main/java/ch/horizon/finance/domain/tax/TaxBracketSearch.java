/*
 * Filters tax brackets by an optional tariff id and can load the tariff. The hand-written Optional
 * getter takes the place of Lombok's getter for tariffId.
 */
package ch.horizon.finance.domain.tax;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class TaxBracketSearch extends BaseSearch {
  private Long tariffId;
  private boolean fetchTariff = false;

  public Optional<Long> getTariffId() {
    return Optional.ofNullable(tariffId);
  }
}
