/*
 * Holds what one portfolio row renders: its overview item, the shared unavailable flag and the
 * locale.
 */
package ch.horizon.ui.finance.view.portfolio;

import java.util.Locale;
import java.util.Objects;

/** Row-local reactive output keyed by portfolio id. */
record PortfolioRowRenderState(PortfolioOverviewPresentation.Item item, boolean unavailable, Locale locale) {

	/**
	 * The item is null when the overview has no entry for the id.
	 */
	static PortfolioRowRenderState derive(PortfolioOverviewRenderState state, Long portfolioId, Locale locale) {
		Objects.requireNonNull(state);
		return new PortfolioRowRenderState(state
				.presentation()
				.itemsById()
				.get(portfolioId), state.unavailable(), Objects.requireNonNull(locale));
	}
}
