/*
 * Builds a read-only summary of the inputs behind a retirement projection: who is projected and
 * over which years, the growth, inflation and cash interest assumptions, and the invested
 * portfolios used in the run. The constructor builds three sections in a fixed order (starting
 * point, assumptions, investments) from the metadata record. It takes labels from the text
 * function and fills placeholders with plain string replacement. A portfolio flagged as missing
 * asset classes gets an error badge. When a matching warning carries a portfolio id, that
 * portfolio also gets a button that passes the id to the editPortfolio callback. Null names, ages,
 * years and lists show as a dash or count as empty instead of failing.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.ui.base.components.KpiCard;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchStatusBadge;
import ch.horizon.ui.finance.service.SimpleRetirementProjectionResult;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.badge.BadgeVariant;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Explains the assumptions and real selected data behind a projection run.
 */
public final class RetirementProjectionBasisOverview extends Div {

	/**
	 * Creates the persona basis summary.
	 *
	 * @param metadata
	 *            projection metadata
	 * @param startWealth
	 *            formatted wealth at the start of the projection
	 * @param expectedGrowth
	 *            effective expected portfolio growth
	 * @param text
	 *            translation lookup for the current UI locale
	 * @param percent
	 *            formatter for percentage values
	 * @param editPortfolio
	 *            callback used to edit one portfolio by its id
	 */
	public RetirementProjectionBasisOverview(SimpleRetirementProjectionResult.PreviewMetadata metadata,
			String startWealth, BigDecimal expectedGrowth, Function<String, String> text,
			Function<BigDecimal, String> percent, Consumer<Long> editPortfolio) {
		addClassName("retirement-basis-overview");

		// The translation must contain the literal {0} and {1} placeholders. A null persona name
		// or current age is shown as a dash.
		Div startingPoint = section(text.apply("basis.simple.start.title"));
		startingPoint.add(new Paragraph(
				text.apply("basis.simple.person")
						.replace("{0}", Objects.requireNonNullElse(metadata.personaName(), "–"))
						.replace("{1}", value(metadata.currentAge()))));
		Div timeline = new Div();
		timeline.addClassName("retirement-basis-timeline");
		// The list role pairs with the listitem role that point() sets on each card, so assistive
		// technology reads the two cards as one list.
		timeline.getElement().setAttribute("role", "list");
		// The start card is marked sensitive, so it shows the wallet icon and the preformatted
		// start wealth. Its year comes from simulationStart, or a dash when that is null. The goal
		// card is not sensitive, so it gets the calendar icon and shows the target age and target
		// year.
		timeline.add(
				point(text.apply("basis.simple.today"), startWealth,
						metadata.simulationStart() != null ? String.valueOf(metadata.simulationStart().getYear()) : "–",
						true),
				point(text.apply("basis.simple.goal"),
						text.apply("basis.simple.age").replace("{0}", value(metadata.targetAge())),
						value(metadata.targetYear()), false));
		startingPoint.add(timeline);

		Div assumptions = section(text.apply("basis.simple.assumptions.title"));
		Div cards = new Div();
		cards.addClassName("retirement-basis-assumptions");
		// Growth comes from the expectedGrowth argument, not from the metadata. Inflation and cash
		// interest come from the metadata, and all three pass through the same percent formatter.
		cards.add(assumption(VaadinIcon.LINE_CHART, text.apply("basis.simple.growth"), percent.apply(expectedGrowth),
				text.apply("basis.simple.growth.copy")),
				assumption(VaadinIcon.CART, text.apply("basis.simple.inflation"),
						percent.apply(metadata.inflationRate()), text.apply("basis.simple.inflation.copy")),
				assumption(VaadinIcon.WALLET, text.apply("basis.simple.interest"),
						percent.apply(metadata.cashInterestRate()), text.apply("basis.simple.interest.copy")));
		assumptions.add(cards, new Paragraph(text.apply("basis.simple.assumptions.note")));

		Div investments = section(text.apply("basis.simple.portfolios.title"));
		investments.add(new Paragraph(text.apply("basis.simple.portfolios.copy")));
		Div list = new Div();
		list.addClassName("retirement-basis-portfolios");
		list.getElement().setAttribute("role", "list");
		// A null portfolio list is treated as empty, so the section falls through to the empty
		// message.
		List<SimpleRetirementProjectionResult.PortfolioBasis> portfolios = metadata.portfolios() != null
				? metadata.portfolios()
				: List.of();
		// Null entries and synthetic cash portfolios are dropped, so only the remaining portfolios
		// become rows.
		portfolios.stream().filter(Objects::nonNull)
				.filter(portfolio -> !portfolio.syntheticCashPortfolio())
				.forEach(portfolio -> list.add(portfolio(portfolio, metadata, text, percent, editPortfolio)));
		// The check runs after filtering. If every entry was dropped (for example, only a
		// synthetic cash portfolio), the empty message replaces the list element.
		if (list.getComponentCount() == 0) {
			investments.add(new Paragraph(text.apply("basis.simple.portfolios.empty")));
		} else {
			investments.add(list);
		}

		// The order of the sections on screen follows this call.
		add(startingPoint, assumptions, investments);
	}

	/**
	 * Returns a div that already holds the H3 heading. Callers append their content after it.
	 */
	private Div section(String title) {
		Div section = new Div(new H3(title));
		section.addClassName("retirement-basis-section");
		return section;
	}

	/**
	 * The sensitive flag picks the icon (wallet or calendar) and switches on the card's sensitive
	 * mode. The year goes in the secondary text.
	 */
	private KpiCard point(String label, String amount, String year, boolean sensitive) {
		KpiCard point = new KpiCard(sensitive ? VaadinIcon.WALLET : VaadinIcon.CALENDAR, label, amount)
				.withQuietCompact()
				.withSensitive(sensitive)
				.withSecondaryText(year);
		point.addClassName("retirement-basis-timeline-card");
		point.getElement().setAttribute("role", "listitem");
		return point;
	}

	/**
	 * The explanatory copy is the card's secondary text under the formatted value.
	 */
	private KpiCard assumption(VaadinIcon symbol, String label, String value, String copy) {
		KpiCard card = new KpiCard(symbol, label, value)
				.withQuietCompact()
				.withSecondaryText(copy);
		card.addClassName("retirement-basis-assumption");
		return card;
	}

	/**
	 * Builds one list item for a portfolio: a heading, two figures and, when asset classes are
	 * missing, an alert block.
	 */
	private Div portfolio(SimpleRetirementProjectionResult.PortfolioBasis portfolio,
			SimpleRetirementProjectionResult.PreviewMetadata metadata, Function<String, String> text,
			Function<BigDecimal, String> percent, Consumer<Long> editPortfolio) {
		// The dash fallback is also used in the edit button's accessible label below.
		String name = Objects.requireNonNullElse(portfolio.name(), "–");
		Icon icon = VaadinIcon.PIE_CHART.create();
		icon.getElement().setAttribute("aria-hidden", "true");
		Span title = new Span(name);
		title.addClassName("retirement-basis-portfolio-name");
		Div heading = new Div(icon, title);
		heading.addClassName("retirement-basis-portfolio-heading");
		Div item = new Div(heading);
		item.addClassName("retirement-basis-portfolio");
		item.getElement().setAttribute("role", "listitem");

		Div figures = new Div();
		figures.addClassName("retirement-basis-portfolio-figures");
		// The start value is formatted in the portfolio's own currency and marked sensitive. The
		// effective return uses the shared percent formatter and is not marked.
		figures.add(
				figure(text.apply("basis.simple.value"),
						FormatUtil.formatCurrency(portfolio.startValue(), portfolio.currency()), true),
				figure(text.apply("basis.simple.growth"), percent.apply(portfolio.effectiveReturn()), false));
		item.add(figures);

		// The missing modifier class, the badge and the explanation are added only in this branch.
		// The edit button depends on a matching warning as well.
		if (portfolio.missingAssetClasses()) {
			item.addClassName("retirement-basis-portfolio--missing");
			WorkbenchStatusBadge warning = new WorkbenchStatusBadge();
			warning.setSemanticVariant(BadgeVariant.ERROR);
			warning.setText(text.apply("basis.simple.missing.title"));
			warning.addClassName("retirement-basis-portfolio-warning");

			Paragraph explanation = new Paragraph(text.apply("basis.simple.missing.copy"));
			Div warningContent = new Div(warning, explanation);
			warningContent.addClassName("retirement-basis-portfolio-alert-copy");
			Div alert = new Div(warningContent);
			alert.addClassName("retirement-basis-portfolio-alert");
			item.add(alert);

			// Warnings are matched by memberId, not by portfolio id. A portfolio with a null
			// memberId matches nothing and gets no button. Only the first match that has a
			// non-null portfolioId is used.
			List<SimpleRetirementProjectionResult.PortfolioAssetClassWarning> warnings = metadata.assetClassWarnings() != null
					? metadata.assetClassWarnings()
					: List.of();
			warnings.stream()
					.filter(Objects::nonNull)
					.filter(candidate -> portfolio.memberId() != null
							&& portfolio.memberId().equals(candidate.memberId()))
					.map(SimpleRetirementProjectionResult.PortfolioAssetClassWarning::portfolioId)
					.filter(Objects::nonNull)
					.findFirst()
					.ifPresent(id -> {
						// The intersection cast makes the lambda itself Serializable, so the
						// listener can be serialized along with the component tree.
						Button edit = new Button(text.apply("basis.simple.complete"),
								VaadinIcon.PENCIL.create(), (ComponentEventListener<ClickEvent<Button>> & Serializable)
								event -> editPortfolio.accept(id));
						// Adding the portfolio name keeps several "complete" buttons
						// distinguishable for screen readers.
						edit.setAriaLabel(text.apply("basis.simple.complete") + ": " + name);
						alert.add(edit);
					});
		}

		return item;
	}

	/**
	 * Only the value span gets the sensitive-data class; the label stays plain.
	 */
	private Div figure(String label, String amount, boolean sensitive) {
		Span value = new Span(amount);
		if (sensitive) {
			value.addClassName("sensitive-data");
		}
		Div figure = new Div(new Span(label), value);
		figure.addClassName("retirement-basis-figure");
		return figure;
	}

	/**
	 * A null value shows as the same dash used for the other missing values in this overview.
	 */
	private String value(Integer value) {
		return value != null ? String.valueOf(value) : "–";
	}
}
