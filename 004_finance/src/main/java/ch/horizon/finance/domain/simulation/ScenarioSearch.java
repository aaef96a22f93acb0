/*
 * Filters scenarios by an optional category and says whether their asset parameters are loaded
 * with them. The category getter wraps a possibly null field in Optional.
 */
package ch.horizon.finance.domain.simulation;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.finance.model.simulation.ScenarioCategory;

import java.util.Optional;

public class ScenarioSearch extends BaseSearch {
  private ScenarioCategory category;
  /**
   * Set explicitly to false, the same value as the primitive default, so callers must opt in to
   * loading asset parameters.
   */
  private boolean fetchAssetParameters = false;

  public Optional<ScenarioCategory> getCategory() {
    return Optional.ofNullable(category);
  }

  public void setCategory(ScenarioCategory category) {
    this.category = category;
  }

  public boolean isFetchAssetParameters() {
    return fetchAssetParameters;
  }

  public void setFetchAssetParameters(boolean fetchAssetParameters) {
    this.fetchAssetParameters = fetchAssetParameters;
  }
}
