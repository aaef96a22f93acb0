/*
 * Builds three KPI cards (total wealth, year-to-date performance and data status) from the
 * presentation summary and replaces them wholesale each time its effect reruns. Each card's value,
 * secondary text and sensitivity flags are chosen from portfolio counts, aggregation availability,
 * composition groups and open tasks, with the adapter supplying formatted amounts and texts.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioPerformanceAvailability;
import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.components.KpiComparisonLayout;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.util.Locale;
import java.util.stream.Collectors;

final class PortfolioSummaryMetricsPanel extends Div {

	private final KpiComparisonLayout metrics = new KpiComparisonLayout(3);

	private final PortfolioSummaryWealthPanel.Adapter adapter;

	PortfolioSummaryMetricsPanel(Signal<PortfolioSummaryPresentation> presentation,
								 Signal<Locale> locale,
								 PortfolioSummaryWealthPanel.Adapter adapter) {
		this.adapter = adapter;
		addClassName("portfolio-summary-metrics");
		add(metrics);
		Signal.effect(this, (EffectAction & Serializable) () -> {
			// The locale value is unused, but reading it makes the effect rerun when the locale
			// changes.
			locale.get();
			update(presentation.get());
		});
	}

	private void update(PortfolioSummaryPresentation presentation) {
		var summary = presentation.summary();
		boolean hasValuedPortfolios = summary.getValuedPortfolioCount() > 0;
		// A single total needs valued portfolios, monetary aggregation and a non-null aggregation
		// currency and total.
		boolean hasTotal = hasValuedPortfolios
				&& summary.isMonetaryAggregationAvailable()
				&& summary.getAggregationCurrency() != null
				&& summary.getTotalValue() != null;
		// Without a single total, valued portfolios are summarised per currency
		// as sensitive secondary text.
		boolean hasCompositionGroups = !presentation.compositionGroups().isEmpty();

		// Fallback key: no valued portfolios gives no-values, otherwise by-currency when
		// composition groups exist, else no-total.
		String value = hasTotal
				? adapter.amount(summary.getTotalValue(), summary.getAggregationCurrency())
				: adapter.text(!hasValuedPortfolios
						? "summary.metrics.no-values"
						: hasCompositionGroups
								? "summary.metrics.by-currency"
								: "summary.metrics.no-total");
		// Without portfolios, the first-run copy replaces a 0/0 coverage ratio.
		String context = summary.getPortfolioCount() > 0
				? adapter.text("summary.data.coverage",
				summary.getValuedPortfolioCount(),
				summary.getPortfolioCount())
				: adapter.text("summary.empty.portfolios.copy");
		var wealth = new KpiCard(VaadinIcon.WALLET,
				adapter.text("summary.wealth.total"),
				value)
				.withQuietCompact()
				.withSensitive(hasTotal)
				.withSecondaryText(context);
		// Valued portfolios without a total swap the secondary text for per-currency amounts
		// joined by " · ", so two groups give two amounts, and move the coverage text into a
		// paragraph below.
		if (hasValuedPortfolios && !hasTotal) {
			String composition = presentation.compositionGroups().stream()
					.map(group -> adapter.amount(group.totalValue(), group.currency()))
					.collect(Collectors.joining(" · "));
			wealth.withSecondaryText(composition).withSensitiveSecondary(true);
			wealth.add(new Paragraph(context));
		}

		// The performance figure and its sensitivity need valued portfolios, YTD availability,
		// aggregation and a non-null weighted value.
		boolean yearToDate = hasValuedPortfolios
				&& summary.isYtdPerformanceAvailable()
				&& summary.isMonetaryAggregationAvailable()
				&& summary.getWeightedPerformanceYtd() != null;
		// More than one composition group gives mixed_currencies; AVAILABLE that still failed the
		// checks gives no_data; any other state uses its lowercased constant name, forming for
		// example summary.performance.unavailable.no_data.
		String performanceUnavailabilityKey = presentation.compositionGroups().size() > 1
				? "mixed_currencies"
				: summary.getPerformanceAvailability() == PortfolioPerformanceAvailability.AVAILABLE
						? "no_data"
						: summary.getPerformanceAvailability().name().toLowerCase(Locale.ROOT);
		var performance = new KpiCard(VaadinIcon.TRENDING_UP,
				adapter.text("summary.kpi.performance-ytd"),
				yearToDate
						? adapter.performance(summary)
						: adapter.text("summary.metrics.not-calculable"))
				.withQuietCompact()
				.withSensitive(yearToDate)
				.withSecondaryText(yearToDate
						? adapter.text("summary.metrics.year-context")
						: adapter.text("summary.performance.unavailable." + performanceUnavailabilityKey));
		// Negative marks the value as error, positive as success, and zero sets both flags false.
		if (yearToDate && summary.getWeightedPerformanceYtd() != null) {
			performance.setValueColorError(summary.getWeightedPerformanceYtd().signum() < 0);
			performance.setValueColorSuccess(summary.getWeightedPerformanceYtd().signum() > 0);
		}

		boolean initializing = summary.getPortfolioCount() == 0;
		// Complete means every portfolio is valued.
		boolean complete = hasValuedPortfolios
				&& summary.getValuedPortfolioCount() == summary.getPortfolioCount()
				// An open required-data task keeps the status from reading as complete.
				&& presentation.tasks().stream().noneMatch(task ->
						task.type() == PortfolioSummaryTaskPresenter.TaskType.REQUIRED_DATA_MISSING);
		// Precedence: no portfolios, then none valued, then incomplete, then stale when any
		// portfolio is stale, else current; 3 of 3 valued with one stale and no required-data task
		// reads stale.
		String statusValue = adapter.text(initializing
				? "summary.empty.portfolios.title"
				: !hasValuedPortfolios
						? "summary.metrics.no-values"
						: !complete
								? "summary.metrics.incomplete"
								: summary.getStalePortfolioCount() > 0
										? "summary.metrics.stale"
										: "summary.metrics.current");
		var status = new KpiCard(VaadinIcon.CLOCK,
				adapter.text("summary.metrics.status"),
				statusValue)
				.withQuietCompact()
				.withSecondaryText(hasValuedPortfolios
						? adapter.valuationDate(summary)
						: adapter.text("summary.metrics.record-first"))
				.withSensitiveSecondary(hasValuedPortfolios);

		// Cards are rebuilt rather than updated, so the layout is cleared before the three new
		// cards are added.
		metrics.removeAll();
		metrics.add(wealth, performance, status);
	}
}
