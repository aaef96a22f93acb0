/*
 * Filters tax contexts by persona ids. The setter turns null into an empty immutable list and
 * otherwise stores an unmodifiable copy, so the getter never returns null.
 */
package ch.horizon.finance.domain.tax;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.List;

public class TaxContextSearch extends BaseSearch {
  private List<Long> personaIds = List.of();

  public List<Long> getPersonaIds() {
    return personaIds;
  }

  public void setPersonaIds(List<Long> personaId) {
    this.personaIds = personaId == null ? List.of() : List.copyOf(personaId);
  }
}
