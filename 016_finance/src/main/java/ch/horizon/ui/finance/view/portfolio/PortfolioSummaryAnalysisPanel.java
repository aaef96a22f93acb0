/*
 * Keeps three summary sections (performance, asset allocation and currency exposure) in step with
 * a presentation signal, a locale signal and a privacy-mode signal through one effect that reruns
 * update on any change. Each section rebuilds its content only when a record of the inputs it
 * depends on differs from the last one, so unchanged sections keep their components. Performance
 * series are reconciled per currency: matching components are kept and reordered in place, changed
 * ones are re-rendered, and vanished currencies are removed.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.market.AssetClass;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class PortfolioSummaryAnalysisPanel extends VerticalLayout {

	interface Renderer {
		Component emptyPerformance(PortfolioSummaryPresentation presentation);

		Component multiplePerformanceNotice();

		Component performanceSeries(
				PortfolioSummaryPresentation.PerformanceSeries series,
				boolean multipleSeries,
				boolean privacyMode);

		Component assetAllocation(PortfolioSummaryPresentation presentation);

		Component currencyExposure(PortfolioSummaryPresentation presentation);
	}

	/**
	 * Builds a section around a body Div from title and subtitle keys plus a state key; the bodies
	 * stay owned by this panel, which refills them on each update.
	 */
	interface SectionFactory {
		Component create(
				String titleKey,
				String subtitleKey,
				Component content,
				String detailsStateKey);
	}

	private final Renderer renderer;
	/**
	 * Body slots are handed to the section factory once, and later updates only change their
	 * children.
	 */
	private final Div performanceBody = new Div();
	private final Div assetAllocationBody = new Div();
	private final Div currencyExposureBody = new Div();
	/**
	 * Rendered series keyed by currency; display order comes from the insertChild positions in
	 * updatePerformance, not from map order.
	 */
	private final Map<Currency, PerformanceEntry> performanceEntries = new LinkedHashMap<>();
	/**
	 * Cached empty-state component and the inputs it was rendered from; both are reset to null
	 * once series appear.
	 */
	private PerformanceEmptyKey performanceEmptyKey;
	private Component performanceEmptyComponent;
	private Locale performanceNoticeLocale;
	private Component performanceNotice;
	/**
	 * Last inputs each body was rendered from; null until the first update, so the first run
	 * always renders.
	 */
	private AssetAllocationKey assetAllocationKey;
	private CurrencyExposureKey currencyExposureKey;

	PortfolioSummaryAnalysisPanel(Signal<PortfolioSummaryPresentation> presentationSignal,
								  Signal<Locale> locale,
								  Signal<Boolean> privacyMode,
								  Renderer renderer,
								  SectionFactory sectionFactory) {
		this.renderer = renderer;
		addClassName("portfolio-summary-analysis");
		setWidthFull();
		setPadding(false);
		setSpacing(false);

		Component performance = sectionFactory.create(
				"summary.performance.title",
				"summary.performance.copy",
				performanceBody,
				"performance");
		performance.getElement().getClassList().add(
				"ref-portfolio-summary-analysis-panel-performance-section");

		var allocations = new Div();
		allocations.addClassName("portfolio-summary-allocation-grid");
		allocations.setWidthFull();
		allocations.add(
				sectionFactory.create(
						"summary.allocation.asset-class",
						"summary.allocation.asset-copy",
						assetAllocationBody,
						"asset-allocation"),
				sectionFactory.create(
						"summary.allocation.currency",
						"summary.allocation.currency-copy",
						currencyExposureBody,
						"currency-exposure"));

		// Performance comes first, followed by the allocation grid.
		add(performance, allocations);

		// The effect reads all three signals, so a change to any of them reruns the full update;
		// the intersection cast makes the lambda serializable.
		Signal.effect(this, (EffectAction & Serializable) () ->
				update(presentationSignal.get(), locale.get(), privacyMode.get()));
	}

	private void update(PortfolioSummaryPresentation presentation,
						Locale currentLocale,
						boolean privacyMode) {
		updatePerformance(presentation, currentLocale, privacyMode);
		updateAssetAllocation(presentation, currentLocale);
		updateCurrencyExposure(presentation, currentLocale);
	}

	private void updatePerformance(PortfolioSummaryPresentation presentation,
								   Locale currentLocale,
								   boolean privacyMode) {
		var series = presentation.performanceSeries();
		// With no series, cached entries are forgotten and replaceContent clears the body, notice
		// included; the empty component is re-rendered only when aggregation availability or
		// locale changed.
		if (series.isEmpty()) {
			performanceEntries.clear();
			var emptyKey = new PerformanceEmptyKey(
					presentation.summary().isMonetaryAggregationAvailable(),
					currentLocale);
			if (!emptyKey.equals(performanceEmptyKey)) {
				performanceEmptyComponent = renderer.emptyPerformance(presentation);
				performanceEmptyKey = emptyKey;
			}
			replaceContent(performanceBody, performanceEmptyComponent);
			return;
		}
		// Once series exist, the empty component is detached and dropped, so a later empty state
		// is rendered afresh.
		if (performanceEmptyComponent != null && performanceEmptyComponent.getParent().isPresent()) {
			performanceBody.remove(performanceEmptyComponent);
		}
		performanceEmptyKey = null;
		performanceEmptyComponent = null;

		boolean multipleSeries = series.size() > 1;
		performanceBody.removeClassName("portfolio-summary-performance-series-list");
		if (multipleSeries) {
			performanceBody.addClassName("portfolio-summary-performance-series-list");
		}
		// order is the next child index; the notice takes 0 when present, and inserting an
		// attached element at an index moves it, so kept components are reordered without
		// re-rendering.
		int order = 0;
		if (multipleSeries) {
			// A shared notice precedes the series; it is rebuilt only when the locale changes.
			if (!currentLocale.equals(performanceNoticeLocale)) {
				if (performanceNotice != null) {
					performanceBody.remove(performanceNotice);
				}
				performanceNotice = renderer.multiplePerformanceNotice();
				performanceNoticeLocale = currentLocale;
			}
			performanceBody.getElement()
					.insertChild(order++, performanceNotice.getElement());
		} else if (performanceNotice != null && performanceNotice.getParent().isPresent()) {
			performanceBody.remove(performanceNotice);
		}

		Set<Currency> currentCurrencies = new HashSet<>();
		for (var currentSeries : series) {
			Currency currency = currentSeries.currency();
			// Only the first series per currency is shown; series EUR, USD, EUR yield two
			// components.
			if (!currentCurrencies.add(currency)) {
				continue;
			}
			var entry = performanceEntries.get(currency);
			// A series is re-rendered when its data, locale, series-count mode or privacy mode
			// differs, and the old component is removed first.
			if (entry == null
					|| !entry.matches(currentSeries, currentLocale, multipleSeries, privacyMode)) {
				if (entry != null) {
					performanceBody.remove(entry.component());
				}
				entry = new PerformanceEntry(
						currentSeries,
						currentLocale,
						multipleSeries,
						privacyMode,
						renderer.performanceSeries(currentSeries, multipleSeries, privacyMode));
				performanceEntries.put(currency, entry);
			}
			performanceBody.getElement().insertChild(order++, entry.component().getElement());
		}
		// Currencies absent from this update lose their component; going from EUR, USD to EUR
		// removes the USD one.
		performanceEntries.entrySet().removeIf(mapEntry -> {
			if (currentCurrencies.contains(mapEntry.getKey())) {
				return false;
			}
			performanceBody.remove(mapEntry.getValue().component());
			return true;
		});
	}

	/**
	 * Equality of this key uses the map, list and BigDecimal equals, so a coverage of 1.0 versus
	 * 1.00 counts as a change and re-renders.
	 */
	private void updateAssetAllocation(PortfolioSummaryPresentation presentation,
									   Locale currentLocale) {
		var summary = presentation.summary();
		var key = new AssetAllocationKey(
				summary.isMonetaryAggregationAvailable(),
				summary.getAggregationCurrency(),
				summary.getAssetAllocation(),
				summary.getAllocationCoveragePct(),
				presentation.assetBreakdown(),
				currentLocale);
		if (!key.equals(assetAllocationKey)) {
			replaceContent(assetAllocationBody, renderer.assetAllocation(presentation));
			assetAllocationKey = key;
		}
	}

	private void updateCurrencyExposure(PortfolioSummaryPresentation presentation,
										Locale currentLocale) {
		var summary = presentation.summary();
		var key = new CurrencyExposureKey(
				summary.isMonetaryAggregationAvailable(),
				summary.getCurrencyExposure(),
				presentation.currencyBreakdown(),
				currentLocale);
		if (!key.equals(currencyExposureKey)) {
			replaceContent(currencyExposureBody, renderer.currencyExposure(presentation));
			currencyExposureKey = key;
		}
	}

	/**
	 * Skips the swap when the slot already holds exactly this component, so a cached empty
	 * component is not detached and re-added; null content leaves the slot empty.
	 */
	private void replaceContent(Div slot, Component content) {
		if (slot.getComponentCount() == 1 && slot.getComponentAt(0) == content) {
			return;
		}
		slot.removeAll();
		if (content != null) {
			slot.add(content);
		}
	}


	private record PerformanceEmptyKey(
			boolean monetaryAggregationAvailable,
			Locale locale
	) {
	}

	private record PerformanceEntry(
			PortfolioSummaryPresentation.PerformanceSeries series,
			Locale locale,
			boolean multipleSeries,
			boolean privacyMode,
			Component component
	) {
		private boolean matches(PortfolioSummaryPresentation.PerformanceSeries currentSeries,
								Locale currentLocale,
								boolean currentMultipleSeries,
								boolean currentPrivacyMode) {
			return series.equals(currentSeries)
					&& locale.equals(currentLocale)
					&& multipleSeries == currentMultipleSeries
					&& privacyMode == currentPrivacyMode;
		}
	}

	private record AssetAllocationKey(
			boolean monetaryAggregationAvailable,
			Currency aggregationCurrency,
			Map<AssetClass, BigDecimal> allocation,
			BigDecimal coverage,
			List<PortfolioSummaryPresentation.AssetBreakdown> breakdown,
			Locale locale
	) {
	}

	private record CurrencyExposureKey(
			boolean monetaryAggregationAvailable,
			Map<Currency, BigDecimal> exposure,
			List<PortfolioSummaryPresentation.CurrencyBreakdown> breakdown,
			Locale locale
	) {
	}
}
