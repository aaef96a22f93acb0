package ch.horizon.ui.finance.view.portfolio;

import java.io.Serializable;

/**
 * Intent carried by the portfolio route: an optional requested action and whether navigation should
 * return to the summary.
 */
record PortfolioRouteIntent(String requestedAction, boolean returnToSummary) implements Serializable {

	/**
	 * No requested action and no return to the summary.
	 */
	static PortfolioRouteIntent empty() {
		return new PortfolioRouteIntent(null, false);
	}

	/**
	 * Clears only the requested action. returnToSummary carries over unchanged.
	 */
	PortfolioRouteIntent withoutRequestedAction() {
		return new PortfolioRouteIntent(null, returnToSummary);
	}
}
