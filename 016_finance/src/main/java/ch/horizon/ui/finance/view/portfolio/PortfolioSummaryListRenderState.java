/*
 * Immutable snapshot of the portfolio items to list and the type filter they came from. derive
 * keeps the presentation's portfolios that match the type and a case-insensitive name substring,
 * then sorts them by name.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.model.portfolio.PortfolioType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

record PortfolioSummaryListRenderState(
		List<PortfolioSummaryPresentation.PortfolioItem> items,
		PortfolioType selectedType
) implements Serializable {

	PortfolioSummaryListRenderState {
		// A null list becomes empty and any other is copied unmodifiable, so later changes to the
		// caller's list do not show.
		items = items == null ? List.of() : List.copyOf(items);
	}

	static Comparator<PortfolioSummaryPresentation.PortfolioItem> nameComparator() {
		return Comparator.comparing(
				item -> item.getName() == null ? "" : item.getName(),
				String.CASE_INSENSITIVE_ORDER);
	}

	static PortfolioSummaryListRenderState derive(
			PortfolioSummaryPresentation presentation,
			PortfolioType selectedType) {
		return derive(presentation, selectedType, "", false);
	}

	static PortfolioSummaryListRenderState derive(
			PortfolioSummaryPresentation presentation,
			PortfolioType selectedType,
			String search,
			boolean descending) {
		// The search is stripped and lowercased with Locale.ROOT, so "  Pension " matches "Pension
		// plan"; a null-named item never matches a non-empty search.
		var normalizedSearch = search == null ? "" : search.strip().toLowerCase(Locale.ROOT);
		var comparator = nameComparator();
		if (descending) {
			comparator = comparator.reversed();
		}
		var source = presentation != null
				? presentation
				: PortfolioSummaryPresentation.empty();
		return new PortfolioSummaryListRenderState(
				source.portfolios().stream()
						.filter(item -> selectedType == null || selectedType == item.getType())
						.filter(item -> normalizedSearch.isEmpty()
								|| item.getName() != null
								&& item.getName().toLowerCase(Locale.ROOT)
										.contains(normalizedSearch))
						.sorted(comparator)
						.toList(),
				selectedType);
	}
}
