/*
 * Holds projection event filters as three id lists (scenarios, personas, excluded scenarios) read
 * through Lombok-generated getters. Each list starts empty, and each setter turns null into an
 * empty immutable list, so the getters never return null.
 */
package ch.horizon.finance.domain.projection;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.List;

import lombok.Getter;

@Getter
public class ProjectionEventSearch extends BaseSearch {
  private List<Long> scenarioIds = List.of();
  private List<Long> personaIds = List.of();
  private List<Long> excludedScenarioIds = List.of();

  public void setScenarioIds(List<Long> scenarioIds) {
    // List.copyOf stores an unmodifiable copy and throws NullPointerException if any element is
    // null.
    this.scenarioIds = scenarioIds == null ? List.of() : List.copyOf(scenarioIds);
  }

  public void setPersonaIds(List<Long> personaIds) {
    this.personaIds = personaIds == null ? List.of() : List.copyOf(personaIds);
  }

  public void setExcludedScenarioIds(List<Long> excludedScenarioIds) {
    this.excludedScenarioIds = excludedScenarioIds == null ? List.of() : List.copyOf(excludedScenarioIds);
  }
}
