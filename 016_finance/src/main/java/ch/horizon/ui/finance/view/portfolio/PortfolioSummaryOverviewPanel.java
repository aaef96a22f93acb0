/*
 * Shows either a message panel or the portfolio section, with a multicurrency notice placed above
 * the section when needed, and keeps that choice in step with three signals. The constructor
 * registers an effect on this component that reads all three signals and passes their values to
 * update, so a change to any of them reruns it. update picks the list of children, and
 * synchronizeChildren makes the layout match that list while reusing the same component instances.
 */
package ch.horizon.ui.finance.view.portfolio;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

final class PortfolioSummaryOverviewPanel extends VerticalLayout {

	private final Adapter adapter;
	private final Component portfolioSection;
	/**
	 * Both panels are created once and reused, so switching states moves existing components
	 * instead of building new ones.
	 */
	private final MessagePanel emptyState = new MessagePanel();
	private final MessagePanel multicurrencyNotice = new MessagePanel();

	PortfolioSummaryOverviewPanel(Signal<PortfolioSummaryPresentation.Summary> summarySignal,
			Signal<List<PortfolioSummaryPresentation.PortfolioItem>> portfoliosSignal,
			Signal<Locale> localeSignal,
			Component portfolioSection,
			Adapter adapter) {
		this.adapter = adapter;
		this.portfolioSection = portfolioSection;
		addClassName("portfolio-summary-overview");
		setWidthFull();
		setPadding(false);
		setSpacing(false);
		// The locale is read inside the effect so that a locale change also reruns update and
		// fetches the adapter texts again.
		Signal.effect(this, (EffectAction) () -> update(
				summarySignal.get(),
				portfoliosSignal.get(),
				localeSignal.get()));
	}

	private void update(PortfolioSummaryPresentation.Summary summary,
			List<PortfolioSummaryPresentation.PortfolioItem> portfolios,
			Locale locale) {
		Objects.requireNonNull(locale);
		// A null list is treated like an empty one.
		List<PortfolioSummaryPresentation.PortfolioItem> safePortfolios = portfolios != null ? portfolios : List.of();
		if (safePortfolios.isEmpty()) {
			// A count of zero or less means there are no portfolios at all. A positive count with
			// an empty list selects the portfolio-details message instead.
			boolean noPortfolios = summary.getPortfolioCount() <= 0;
			emptyState.update(VaadinIcon.INFO_CIRCLE_O,
					adapter.text(noPortfolios
							? "summary.empty.portfolios.title"
							: "summary.empty.portfolio-details.title"),
					adapter.text(noPortfolios
							? "summary.empty.portfolios.copy"
							: "summary.empty.portfolio-details.copy"));
			synchronizeChildren(List.of(emptyState));
			return;
		}
		List<Component> content = new ArrayList<>();
		if (!summary.isMonetaryAggregationAvailable()) {
			multicurrencyNotice.update(VaadinIcon.GLOBE,
					adapter.text("summary.multicurrency.title"),
					adapter.text("summary.multicurrency.copy"));
			content.add(multicurrencyNotice);
		}
		content.add(portfolioSection);
		synchronizeChildren(content);
	}

	private void synchronizeChildren(List<Component> target) {
		List<Component> retained = List.copyOf(target);
		// Removes the children that are not in the target, then inserts each target element at its
		// index, which also moves elements already present. For example, children [notice,
		// section] with target [section] drop the notice and place the section at index 0.
		getChildren().filter(component -> !retained.contains(component)).toList().forEach(this::remove);
		for (int index = 0; index < retained.size(); index++) {
			getElement().insertChild(index, retained.get(index).getElement());
		}
	}

	interface Adapter {
		String text(String key);
	}

	private static final class MessagePanel extends Div {
		private final Div iconHost = new Div();
		private final Span title = new Span();
		private final Paragraph copy = new Paragraph();
		private VaadinIcon currentIcon;

		private MessagePanel() {
			addClassNames("finance-workbench-empty-state",
					"flow-workbench-empty-surface",
					"portfolio-summary-empty-state");
			setWidthFull();
			Span eyebrow = new Span(iconHost, title);
			eyebrow.addClassName("finance-workbench-empty-eyebrow");
			copy.addClassName("finance-workbench-section-copy");
			add(eyebrow, copy);
		}

		private void update(VaadinIcon icon, String titleText, String copyText) {
			// The icon component is rebuilt only when the icon changes, so repeated updates with
			// the same icon leave it in place.
			if (currentIcon != icon) {
				iconHost.removeAll();
				Icon component = icon.create();
				iconHost.add(component);
				currentIcon = icon;
			}
			title.setText(titleText);
			copy.setText(copyText);
		}
	}
}
