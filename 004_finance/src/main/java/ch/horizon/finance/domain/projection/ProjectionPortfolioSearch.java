/*
 * Holds optional projection and portfolio id filters. The setters accept null, and each getter
 * wraps its field in Optional, so an unset filter reads as empty instead of null.
 */
package ch.horizon.finance.domain.projection;

import ch.horizon.core.data.base.domain.BaseSearch;

import java.util.Optional;

public class ProjectionPortfolioSearch extends BaseSearch {
  private Long projectionId;
  private Long portfolioId;

  public Optional<Long> getProjectionId() {
    return Optional.ofNullable(projectionId);
  }

  public void setProjectionId(Long projectionId) {
    this.projectionId = projectionId;
  }

  public Optional<Long> getPortfolioId() {
    return Optional.ofNullable(portfolioId);
  }

  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }
}
