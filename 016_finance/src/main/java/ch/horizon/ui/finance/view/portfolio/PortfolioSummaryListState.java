/*
 * Holds the portfolio list's UI state as local signals: search text, sort direction, selected type
 * and how many portfolios the mobile list shows. Readers get read-only views; search, sort and
 * type setters reset the mobile count to ten, while showMorePortfolios grows it page by page up to
 * the total.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.model.portfolio.PortfolioType;

import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;

final class PortfolioSummaryListState implements Serializable {

	static final int DEFAULT_MOBILE_PORTFOLIO_LIMIT = 10;

	private final ValueSignal<String> search = new ValueSignal<>("");
	private final ValueSignal<Boolean> descending = new ValueSignal<>(false);

	Signal<String> searchSignal() {
		return search.asReadonly();
	}

	Signal<Boolean> descendingSignal() {
		return descending.asReadonly();
	}

	void setSearch(String value) {
		// Null is stored as empty so readers never see null.
		search.set(value == null ? "" : value);
		resetVisibleMobilePortfolioCount();
	}

	void setDescending(boolean value) {
		descending.set(value);
		resetVisibleMobilePortfolioCount();
	}

	void resetFilters() {
		setSearch("");
		setSelectedPortfolioType(null);
	}

	private final ValueSignal<PortfolioType> selectedPortfolioType = new ValueSignal<>(null);
	// Every search, sort or type change returns the mobile list to its first page.
	private final ValueSignal<Integer> visibleMobilePortfolioCount =
			new ValueSignal<>(DEFAULT_MOBILE_PORTFOLIO_LIMIT);

	Signal<PortfolioType> selectedPortfolioTypeSignal() {
		return selectedPortfolioType.asReadonly();
	}

	Signal<Integer> visibleMobilePortfolioCountSignal() {
		return visibleMobilePortfolioCount.asReadonly();
	}

	PortfolioType selectedPortfolioType() {
		return selectedPortfolioType.peek();
	}

	void setSelectedPortfolioType(PortfolioType type) {
		// An unchanged type writes nothing and keeps the current page count.
		if (selectedPortfolioType.peek() != type) {
			selectedPortfolioType.set(type);
			resetVisibleMobilePortfolioCount();
		}
	}

	/**
	 * Adds at least one item and caps at the total: with 10 shown, page size 10 and 25 portfolios
	 * it goes to 20, then 25; with only 5 portfolios it shrinks to 5, and a negative total caps at
	 * 0.
	 */
	void showMorePortfolios(int totalPortfolioCount, int pageSize) {
		int normalizedPageSize = Math.max(1, pageSize);
		int current = visibleMobilePortfolioCount.peek();
		int next = Math.min(Math.max(0, totalPortfolioCount), current + normalizedPageSize);
		if (next != current) {
			visibleMobilePortfolioCount.set(next);
		}
	}

	void resetVisibleMobilePortfolioCount() {
		// Writes only when the count differs, so nothing is notified when already on the first
		// page.
		if (visibleMobilePortfolioCount.peek() != DEFAULT_MOBILE_PORTFOLIO_LIMIT) {
			visibleMobilePortfolioCount.set(DEFAULT_MOBILE_PORTFOLIO_LIMIT);
		}
	}
}
