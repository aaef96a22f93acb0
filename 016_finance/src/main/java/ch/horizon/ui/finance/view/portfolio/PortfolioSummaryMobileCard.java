/*
 * Renders one portfolio as a tappable mobile card. The constructor builds a fixed tree of spans
 * and three fact rows once, and update fills that tree for a given item, so one card can be reused
 * for different items. All texts, formatted values and the details action come from the Adapter. A
 * click opens details for the item passed to the latest update, because the listener reads the
 * item field at click time.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.ui.base.workbench.WorkbenchGridActions;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;

import java.util.Objects;

final class PortfolioSummaryMobileCard extends Div {

	private final Adapter adapter;
	private final Span title = new Span();
	private final Span type = new Span();
	private final Span people = new Span();
	/**
	 * All three facts mark their value as sensitive-data. Only absoluteReturn and performance get
	 * a sign colour, since currentValue is filled through the two-argument update.
	 */
	private final Fact currentValue = new Fact(true);
	private final Fact absoluteReturn = new Fact(true);
	private final Fact performance = new Fact(true);
	private final Button details = new Button();

	/**
	 * Set by update and read by the click listener; it stays null until update first runs.
	 */
	private PortfolioSummaryPresentation.PortfolioItem item;

	PortfolioSummaryMobileCard(Adapter adapter) {
		this.adapter = Objects.requireNonNull(adapter);
		addClassNames("portfolio-summary-mobile-card", "flow-reference-flat-row");
		title.addClassName("portfolio-summary-mobile-title");
		type.addClassName("portfolio-summary-mobile-type");
		people.addClassName("portfolio-summary-mobile-type");
		details.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_SMALL);
		details.addClassNames("portfolio-summary-mobile-details", "flow-entity-mobile-list-open");
		details.addClickListener(event -> adapter.openDetails(item));

		Div identity = WorkbenchGridActions.mobileIdentity(new Div(title, type, people));
		Div facts = new Div(currentValue.root(), absoluteReturn.root(), performance.root());
		facts.addClassName("portfolio-summary-mobile-facts");
		Div body = new Div(identity, facts);
		// The whole body sits inside the button's element, so the full card surface is the click
		// target and the button's aria-label describes it.
		details.getElement().appendChild(body.getElement());
		add(details);
	}

	void update(PortfolioSummaryPresentation.PortfolioItem currentItem) {
		item = Objects.requireNonNull(currentItem);
		// A missing name shows as "-", and the same fallback feeds the tooltip and aria-label
		// below.
		String name = item.getName() != null ? item.getName() : "-";
		title.setText(name);
		type.setText(adapter.typeLabel(item));
		people.setText(String.join(", ", item.getPersonaLabels()));
		// Hides the persona line when there are no labels, so an empty span takes no space.
		people.setVisible(!item.getPersonaLabels().isEmpty());
		currentValue.update(adapter.text("summary.grid.current-value"), adapter.currentValue(item));
		absoluteReturn.update(adapter.text("summary.grid.abs-return"), adapter.absoluteReturn(item), adapter.absoluteReturnSign(item));
		performance.update(adapter.text("summary.grid.performance"), adapter.performance(item), adapter.performanceSign(item));
		details.setTooltipText(adapter.detailsAriaLabel(name));
		details.getElement().setAttribute("aria-label", adapter.detailsAriaLabel(name));
	}

	interface Adapter {
		String text(String key);

		String typeLabel(PortfolioSummaryPresentation.PortfolioItem item);

		String currentValue(PortfolioSummaryPresentation.PortfolioItem item);

		String absoluteReturn(PortfolioSummaryPresentation.PortfolioItem item);

		int absoluteReturnSign(PortfolioSummaryPresentation.PortfolioItem item);

		String performance(PortfolioSummaryPresentation.PortfolioItem item);

		int performanceSign(PortfolioSummaryPresentation.PortfolioItem item);

		String detailsAriaLabel(String portfolioName);

		void openDetails(PortfolioSummaryPresentation.PortfolioItem item);
	}

	private record Fact(Div root, Span label, Span value) {
		private Fact(boolean sensitive) {
			this(new Div(), new Span(), new Span());
			root.addClassName("portfolio-summary-mobile-fact");
			label.addClassName("portfolio-summary-mobile-label");
			value.addClassName("portfolio-summary-mobile-value");
			if (sensitive) {
				value.addClassName("sensitive-data");
			}
			root.add(label, value);
		}

		private void update(String labelText, String valueText) {
			label.setText(labelText);
			value.setText(valueText);
		}

		private void update(String labelText, String valueText, int sign) {
			update(labelText, valueText);
			// Clears any earlier colour first, because a reused card may change sign. For example,
			// a sign of -3 yields text-error, 0 yields text-secondary and 5 yields text-success.
			value.removeClassNames("text-error", "text-success", "text-secondary");
			value.addClassName(sign < 0 ? "text-error" : sign > 0 ? "text-success" : "text-secondary");
		}
	}
}
