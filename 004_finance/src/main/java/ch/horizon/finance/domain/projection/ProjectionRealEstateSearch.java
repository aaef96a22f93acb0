/*
 * Filters projection real estate by a projection id and flags whether the related real estate is
 * loaded too. The flag defaults to false.
 */
package ch.horizon.finance.domain.projection;

import ch.horizon.core.data.base.domain.BaseSearch;

public class ProjectionRealEstateSearch extends BaseSearch {
  private Long projectionId;
  private boolean fetchRealEstate;

  /**
   * Returns the raw value, not an Optional, so it is null until an id is set.
   */
  public Long getProjectionId() {
    return projectionId;
  }

  public void setProjectionId(Long projectionId) {
    this.projectionId = projectionId;
  }

  public boolean isFetchRealEstate() {
    return fetchRealEstate;
  }

  public void setFetchRealEstate(boolean fetchRealEstate) {
    this.fetchRealEstate = fetchRealEstate;
  }
}
