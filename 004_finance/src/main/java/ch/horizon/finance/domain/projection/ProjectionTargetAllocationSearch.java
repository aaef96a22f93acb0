/*
 * Narrows target allocation lookups to one projection id, exposed as a plain nullable Long rather
 * than an Optional.
 */
package ch.horizon.finance.domain.projection;

import ch.horizon.core.data.base.domain.BaseSearch;

public class ProjectionTargetAllocationSearch extends BaseSearch {
  private Long projectionId;

  public Long getProjectionId() {
    return projectionId;
  }

  public void setProjectionId(Long projectionId) {
    this.projectionId = projectionId;
  }
}
