/*
 * Filters scenario asset parameters by scenario id and asset class, and flags whether the owning
 * scenario is loaded. Both filters are nullable fields read back as Optional, so an unset filter
 * yields Optional.empty(). fetchScenario defaults to false.
 */
package ch.horizon.finance.domain.simulation;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.market.AssetClass;

import java.util.Optional;

public class ScenarioAssetParameterSearch extends BaseSearch {
  private Long scenarioId;
  private AssetClass assetClass;
  private boolean fetchScenario;

  public boolean isFetchScenario() {
    return fetchScenario;
  }

  public void setFetchScenario(boolean fetchScenario) {
    this.fetchScenario = fetchScenario;
  }

  public Optional<AssetClass> getAssetClass() {
    return Optional.ofNullable(assetClass);
  }

  public void setAssetClass(AssetClass assetClass) {
    this.assetClass = assetClass;
  }

  public Optional<Long> getScenarioId() {
    return Optional.ofNullable(scenarioId);
  }

  public void setScenarioId(Long scenarioId) {
    this.scenarioId = scenarioId;
  }
}
