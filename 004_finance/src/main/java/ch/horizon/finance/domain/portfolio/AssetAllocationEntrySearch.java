/*
 * Search criteria for asset allocation entries, adding an optional portfolio id to the shared base
 * search fields.
 */
package ch.horizon.finance.domain.portfolio;

import ch.horizon.core.data.base.domain.BaseSearch;

public class AssetAllocationEntrySearch extends BaseSearch {
  private Long portfolioId;

  /**
   * Returns the raw id, which is null when unset rather than an empty Optional.
   */
  public Long getPortfolioId() {
    return portfolioId;
  }

  public void setPortfolioId(Long portfolioId) {
    this.portfolioId = portfolioId;
  }
}
