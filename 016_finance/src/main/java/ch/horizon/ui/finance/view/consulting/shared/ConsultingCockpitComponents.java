/*
 * Builds the Vaadin components that consulting cockpit sections are assembled from: titled section
 * frames, case overview cards, progress step buttons, metric strips, guidance and baseline tiles,
 * list and diagnostic rows, proposal cards and modal dialogs. The builders keep no state of their
 * own and style their output mostly through CSS class names, so most visual changes belong in the
 * stylesheet. Several builders build on others. section backs emptyOverview and caseOverview,
 * textBlock backs listBlock, and baseListRow with listRowText backs every item row. diagnosticRow
 * extends compactItemRow and tags rows that dataGapGroup later checks when adding dividers.
 * Dialogs are put together by cockpitDialog, then the two button builders, then dialogFooter.
 */
package ch.horizon.ui.finance.view.consulting.shared;

import ch.horizon.ui.base.dialog.DialogThemeSupport;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingWorkflowProgressResolver.StepStatus;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.ListItem;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.html.UnorderedList;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent.Alignment;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** Shared component builders for consulting cockpit sections. */
public final class ConsultingCockpitComponents {

	private ConsultingCockpitComponents() {
		// Utility class
	}

	public static Div section(String title) {
		return section(title, VaadinIcon.BRIEFCASE);
	}

	/**
	 * Wraps the title in a WorkbenchSupportingSection, which is itself a Div, and adds the shared
	 * flow-section class, so emptyOverview, caseOverview and outside callers all get the same
	 * full-width frame.
	 */
	public static Div section(String title, VaadinIcon icon) {
		WorkbenchSupportingSection section = new WorkbenchSupportingSection();
		section.setWidthFull();
		section.addClassName("consulting-flow-section");
		section.setTitle(title);
		return section;
	}

	/**
	 * Plain full-width Div carrying both the general workbench section class and the consulting
	 * header class; unlike section it sets no title, so callers add all content themselves.
	 */
	public static Div workbenchHeaderSection() {
		Div section = new Div();
		section.setWidthFull();
		section.addClassNames("finance-workbench-section", "consulting-workbench-header-section");
		return section;
	}

	/**
	 * Section frame holding only a subtitle and a message paragraph; the message reuses the
	 * description class, so it looks like caseOverview's description.
	 */
	public static Component emptyOverview(String title, String subtitle, String message) {
		Div section = section(title, VaadinIcon.BRIEFCASE);
		Paragraph subtitleParagraph = new Paragraph(subtitle);
		subtitleParagraph.addClassName("consulting-case-overview-subtitle");
		Paragraph messageParagraph = new Paragraph(message);
		messageParagraph.addClassName("consulting-case-overview-description");
		section.add(subtitleParagraph, messageParagraph);
		return section;
	}

	/**
	 * Builds the case card: a details block with the case title, an optional projection
	 * label/value pair and an optional description, then caseActions and flowActions in that
	 * order.
	 */
	public static Component caseOverview(String sectionTitle, String caseTitle, String projectionLabel,
			String projectionValue, String description, Component caseActions, Component flowActions) {
		Div section = section(sectionTitle, VaadinIcon.BRIEFCASE);

		Div details = new Div();
		details.addClassName("consulting-case-overview");
		Span titleSpan = new Span(caseTitle);
		titleSpan.addClassName("consulting-case-overview-title");
		Span projectionLabelSpan = new Span(projectionLabel);
		projectionLabelSpan.addClassName("consulting-case-overview-label");
		Span projectionValueSpan = new Span(projectionValue);
		projectionValueSpan.addClassName("consulting-case-overview-value");
		details.add(titleSpan);
		// Hides the projection pair when it would only repeat the title; Objects.equals also
		// treats two nulls as equal, so a null title with a null projection value shows only the
		// title span.
		if (!Objects.equals(caseTitle, projectionValue)) {
			details.add(projectionLabelSpan, projectionValueSpan);
		}

		// A null or blank description adds nothing, rather than an empty paragraph.
		if (description != null && !description.isBlank()) {
			Paragraph descriptionParagraph = new Paragraph(description);
			descriptionParagraph.addClassName("consulting-case-overview-description");
			details.add(descriptionParagraph);
		}

		section.add(details, caseActions, flowActions);
		return section;
	}

	/**
	 * No padding or built-in spacing, with items centred vertically; any gap between actions has
	 * to come from the overview-actions class.
	 */
	public static HorizontalLayout caseActionRow(Component... actions) {
		HorizontalLayout row = new HorizontalLayout(actions);
		row.addClassName("consulting-case-overview-actions");
		row.setPadding(false);
		row.setSpacing(false);
		row.setAlignItems(Alignment.CENTER);
		return row;
	}

	/**
	 * Keeps the default spacing between steps and lets them wrap on narrow widths through the
	 * flex-wrap class.
	 */
	public static HorizontalLayout flowStepRow(Component... steps) {
		HorizontalLayout row = new HorizontalLayout(steps);
		row.setPadding(false);
		row.setSpacing(true);
		row.addClassName("consulting-flex-wrap");
		return row;
	}

	/**
	 * Tertiary button whose colour variant follows the step status through applyProgressStepTheme;
	 * the active flag only adds a class, so the status colour still shows on the active step.
	 */
	public static Button progressStepButton(String label, StepStatus status, boolean active) {
		Button step = new Button(label);
		step.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		step.addClassName("consulting-progress-step");
		applyProgressStepTheme(step, status);
		if (active) {
			step.addClassName("consulting-progress-step-active");
		}
		return step;
	}

	/**
	 * Same status colouring as progressStepButton, but with the overview class and no active
	 * state.
	 */
	public static Button stepOverviewButton(String label, StepStatus status) {
		Button button = new Button(label);
		button.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		button.addClassName("consulting-step-overview");
		applyProgressStepTheme(button, status);
		return button;
	}

	/**
	 * Lays out the header as eyebrow, copy, then actions; the single action sits in its own
	 * centred layout so it can be aligned apart from the text.
	 */
	public static Div sectionFilterHeader(String eyebrowText, String copyText, Component action) {
		Span eyebrow = new Span(eyebrowText);
		eyebrow.addClassName("finance-workbench-filter-eyebrow");

		Paragraph copy = new Paragraph(copyText);
		copy.addClassName("finance-workbench-filter-copy");

		HorizontalLayout actions = new HorizontalLayout(action);
		actions.addClassName("finance-workbench-filter-actions");
		actions.setPadding(false);
		actions.setAlignItems(Alignment.CENTER);

		Div header = new Div(eyebrow, copy, actions);
		header.addClassName("finance-workbench-filter-header");
		return header;
	}

	/**
	 * Calls textBlock with a null value so that only the label is added, then adds one paragraph
	 * per value; a null or empty list adds emptyText instead, e.g. an empty list with "None" gives
	 * the label followed by "None".
	 */
	public static Component listBlock(String title, List<String> values, String emptyText) {
		Div block = textBlock(title, null);
		if (values == null || values.isEmpty()) {
			block.add(new Paragraph(emptyText));
		} else {
			values.forEach(value -> block.add(new Paragraph(value)));
		}
		return block;
	}

	/**
	 * Leaves out the value paragraph when the value is null or blank, so only the label remains;
	 * listBlock relies on this.
	 */
	public static Div textBlock(String title, String value) {
		Div block = new Div();
		block.addClassName("consulting-block-spacing");
		Span label = new Span(title);
		label.addClassName("consulting-block-label");
		block.add(label);
		if (value != null && !value.isBlank()) {
			block.add(new Paragraph(value));
		}
		return block;
	}

	/**
	 * Puts the value before the label in the DOM; a null or blank value shows as "-", so the tile
	 * never holds an empty value span.
	 */
	public static Component metric(String label, String value) {
		Div metric = new Div();
		metric.addClassName("consulting-metric");
		Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
		valueSpan.addClassName("consulting-metric-value");
		Span labelSpan = new Span(label);
		labelSpan.addClassName("consulting-metric-label");
		metric.add(valueSpan, labelSpan);
		return metric;
	}

	/**
	 * Full-width strip for metric tiles; the two class names combine strip styling with wrapping.
	 */
	public static Component statusStrip(Component... metrics) {
		HorizontalLayout strip = new HorizontalLayout(metrics);
		strip.setWidthFull();
		strip.setPadding(false);
		strip.setSpacing(true);
		strip.addClassName("consulting-status-strip");
		strip.addClassName("consulting-flex-wrap");
		return strip;
	}

	/**
	 * Only a container with a class; the tile layout comes from the stylesheet.
	 */
	public static Div guidanceGrid(Component... tiles) {
		Div grid = new Div();
		grid.addClassName("consulting-guidance-grid");
		grid.add(tiles);
		return grid;
	}

	/**
	 * Tile order is a centred header (icon plus eyebrow), then the title ("-" when blank), then
	 * the optional detail and action.
	 */
	public static Component guidanceTile(Icon icon, String eyebrow, String title, String detail,
			Component action) {
		Div tile = new Div();
		tile.addClassName("consulting-guidance-tile");
		HorizontalLayout header = new HorizontalLayout();
		header.setPadding(false);
		header.setSpacing(true);
		header.setAlignItems(Alignment.CENTER);
		// Resizes the caller's icon in place to 1rem, which overrides any size it was created
		// with.
		icon.setSize("1rem");
		Span eyebrowSpan = new Span(eyebrow);
		eyebrowSpan.addClassName("consulting-guidance-eyebrow");
		header.add(icon, eyebrowSpan);
		Span titleSpan = new Span(title == null || title.isBlank() ? "-" : title);
		titleSpan.addClassName("consulting-guidance-title");
		tile.add(header, titleSpan);
		// The detail and action are optional: a blank detail or a null action is simply left out.
		if (detail != null && !detail.isBlank()) {
			Span detailSpan = new Span(detail);
			detailSpan.addClassName("consulting-guidance-detail");
			tile.add(detailSpan);
		}
		if (action != null) {
			tile.add(action);
		}
		return tile;
	}

	public static Div baselineDetailGrid(Component... tiles) {
		Div grid = new Div();
		grid.addClassName("consulting-baseline-detail-grid");
		grid.add(tiles);
		return grid;
	}

	/**
	 * Same value-then-label order and "-" fallback as metric, under the baseline class names.
	 */
	public static Component baselineInfoTile(String label, String value) {
		Div tile = new Div();
		tile.addClassName("consulting-baseline-info-tile");
		Span valueSpan = new Span(value == null || value.isBlank() ? "-" : value);
		valueSpan.addClassName("consulting-baseline-info-value");
		Span labelSpan = new Span(label);
		labelSpan.addClassName("consulting-baseline-info-label");
		tile.add(valueSpan, labelSpan);
		return tile;
	}

	/**
	 * The status and detail spans are always present; the affected list, the hint and the action
	 * each appear only when their inputs are given.
	 */
	public static Component simulationFreshnessNotice(String statusText, String detailText,
			boolean stale, String affectedHeadingText, List<String> affectedAreas, String actionHint,
			Component action) {
		Div notice = new Div();
		notice.addClassName("consulting-simulation-freshness");
		// set(name, stale) adds the stale class when stale is true and removes it otherwise, so
		// one call covers both states.
		notice.getClassNames().set("consulting-simulation-freshness-stale", stale);

		Span status = new Span(statusText);
		status.addClassName("consulting-freshness-status");
		Span detail = new Span(detailText);
		detail.addClassName("consulting-freshness-detail");
		notice.add(status, detail);

		// The heading depends on the list: with null or empty areas, neither the heading nor the
		// list appears, even if affectedHeadingText is set.
		if (affectedAreas != null && !affectedAreas.isEmpty()) {
			Span affectedHeading = new Span(affectedHeadingText);
			affectedHeading.addClassName("consulting-freshness-heading");
			UnorderedList affectedList = new UnorderedList();
			affectedList.addClassName("consulting-freshness-list");
			affectedAreas.forEach(area -> affectedList.add(new ListItem(area)));
			notice.add(affectedHeading, affectedList);
		}
		if (actionHint != null && !actionHint.isBlank()) {
			Span hint = new Span(actionHint);
			// The hint reuses the heading class, so it renders like the affected-areas heading.
			hint.addClassName("consulting-freshness-heading");
			notice.add(hint);
		}
		if (action != null) {
			notice.add(action);
		}
		return notice;
	}

	public static Paragraph emptyMessage(String message) {
		Paragraph empty = new Paragraph(message);
		empty.addClassName("consulting-muted-copy");
		return empty;
	}

	public static HorizontalLayout actionRow(Component... actions) {
		HorizontalLayout row = new HorizontalLayout(actions);
		row.setPadding(false);
		row.setSpacing(true);
		row.addClassName("consulting-flex-wrap");
		return row;
	}

	/**
	 * The text block grows from a 20rem basis, and the trailing components follow it in argument
	 * order; rows get small vertical padding through baseListRow.
	 */
	public static HorizontalLayout itemRow(String title, String detail, Component... trailingComponents) {
		HorizontalLayout row = baseListRow("var(--lumo-space-s) 0");
		Div text = listRowText("1 1 20rem", title, detail);
		row.add(text);
		row.add(trailingComponents);
		return row;
	}

	/**
	 * Defaults the title weight to bold ("700").
	 */
	public static HorizontalLayout compactItemRow(Component leadingComponent, String title,
			String detail, Component action) {
		return compactItemRow(leadingComponent, title, detail, "700", action);
	}

	/**
	 * Child order is fixed as leading component, text, action; diagnosticRow depends on the text
	 * block sitting at index 1.
	 */
	public static HorizontalLayout compactItemRow(Component leadingComponent, String title,
			String detail, String titleWeight, Component action) {
		HorizontalLayout row = baseListRow("var(--lumo-space-xs) 0");
		row.add(leadingComponent, listRowText("1 1 18rem", title, titleWeight, detail), action);
		return row;
	}

	/**
	 * Tags the row and its three parts with diagnostic classes; status and action must not be
	 * null, because classes are added to them directly. dataGapGroup looks for the row class when
	 * it adds dividers.
	 */
	public static HorizontalLayout diagnosticRow(Component status, String title, String detail,
			String titleWeight, Component action) {
		HorizontalLayout row = compactItemRow(status, title, detail, titleWeight, action);
		row.addClassName("consulting-diagnostic-row");
		status.addClassName("consulting-diagnostic-status");
		// Index 1 is the Div from listRowText, because compactItemRow adds leading component, text
		// and action in that order.
		row.getComponentAt(1).addClassName("consulting-diagnostic-copy");
		action.addClassName("consulting-diagnostic-action");
		return row;
	}

	/**
	 * Four plain spans in a fixed order: asset class, expected return, volatility, dividend yield.
	 * Values are shown as given, with no fallback for blanks.
	 */
	public static Component scenarioParameterRow(String assetClass, String expectedReturn,
			String volatility, String dividendYield) {
		HorizontalLayout row = new HorizontalLayout(new Span(assetClass), new Span(expectedReturn),
				new Span(volatility), new Span(dividendYield));
		row.setWidthFull();
		row.setAlignItems(Alignment.CENTER);
		row.addClassName("consulting-scenario-parameter-row");
		return row;
	}

	public static Div targetAllocationGrid(Component... fields) {
		// Reuses the baseline grid, so target allocation fields share its class and layout.
		return baselineDetailGrid(fields);
	}

	/**
	 * Full-width footer with the total before the save button, wrapping on narrow widths.
	 */
	public static HorizontalLayout targetAllocationFooter(Component total, Component save) {
		HorizontalLayout footer = new HorizontalLayout(total, save);
		footer.setWidthFull();
		footer.setPadding(false);
		footer.setAlignItems(Alignment.CENTER);
		footer.addClassName("consulting-flex-wrap");
		return footer;
	}

	public static Div proposalVariantGrid(Component... cards) {
		Div grid = new Div();
		grid.addClassName("consulting-proposal-grid");
		grid.add(cards);
		return grid;
	}

	/**
	 * The name falls back to "-", and the badges run purpose, freshness, then any additional ones
	 * in order; action must not be null, because a class is added to its element.
	 */
	public static Component proposalVariantCard(String nameText, Component purposeBadge,
			Component freshnessBadge, String confidenceText, String differenceText, Component action,
			Component... additionalBadges) {
		Div card = new Div();
		card.addClassName("consulting-proposal-card");

		Span name = new Span(nameText == null || nameText.isBlank() ? "-" : nameText);
		name.addClassName("consulting-proposal-name");
		HorizontalLayout badges = new HorizontalLayout(purposeBadge, freshnessBadge);
		badges.add(additionalBadges);
		badges.setPadding(false);
		badges.setSpacing(false);
		badges.addClassName("consulting-proposal-badges");
		Div heading = new Div(name, badges);
		heading.addClassName("consulting-proposal-heading");

		Paragraph confidence = new Paragraph(confidenceText);
		confidence.addClassName("consulting-proposal-confidence");
		Paragraph difference = new Paragraph(differenceText);
		difference.addClassName("consulting-proposal-difference");
		Div details = new Div(confidence, difference);
		details.addClassName("consulting-proposal-details");

		// Adds the class through the element's class list, so any Component works as the action,
		// not only ones implementing HasStyle.
		action.getElement().getClassList().add("consulting-proposal-actions");
		card.add(heading, details, action);
		return card;
	}

	public static Component dataQualitySubheading(String title) {
		Span heading = new Span(title);
		heading.addClassName("consulting-data-quality-heading");
		return heading;
	}

	/**
	 * A header with the title and count badge comes first, then the rows in order.
	 */
	public static Div dataGapGroup(String titleText, Component countBadge, Component... rows) {
		Div wrapper = new Div();
		wrapper.addClassName("consulting-data-gap-group");
		HorizontalLayout header = new HorizontalLayout();
		header.setWidthFull();
		header.setPadding(false);
		header.setAlignItems(Alignment.CENTER);
		header.addClassName("consulting-header-gap");
		Span title = new Span(titleText);
		title.addClassName("consulting-data-gap-title");
		header.add(title, countBadge);
		wrapper.add(header);
		// The loop stops before the last row, so no trailing divider is drawn. With three
		// diagnostic rows, indices 0 and 1 get the divider; with no rows the bound is -1 and the
		// loop does not run.
		for (int index = 0; index < rows.length - 1; index++) {
			if (rows[index].hasClassName("consulting-diagnostic-row")) {
				rows[index].addClassName("consulting-diagnostic-divider");
			}
		}
		wrapper.add(rows);
		return wrapper;
	}

	/**
	 * ModalityMode.STRICT makes the dialog strictly modal; the shared chrome is applied before the
	 * cockpit class is added.
	 */
	public static Dialog cockpitDialog(String title, String width) {
		Dialog dialog = new Dialog();
		dialog.setModality(ModalityMode.STRICT);
		dialog.setHeaderTitle(title);
		dialog.setWidth(width);
		DialogThemeSupport.applySharedChrome(dialog);
		dialog.addClassName("consulting-cockpit-dialog");
		return dialog;
	}

	/**
	 * Primary-themed button with an icon but no listener; callers attach the submit logic.
	 */
	public static Button primaryDialogButton(String label, VaadinIcon icon) {
		Button submit = new Button(label, icon.create());
		submit.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
		return submit;
	}

	public static Button cancelDialogButton(String label, Dialog dialog) {
		// The intersection cast makes the lambda Serializable, so the close listener can be
		// serialized along with the button.
		Button cancel = new Button(label, (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> dialog.close());
		cancel.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		return cancel;
	}

	/**
	 * Places cancel before submit, appended after any content already in the footer.
	 */
	public static void dialogFooter(Dialog dialog, Button cancel, Button submit) {
		dialog.getFooter().add(cancel, submit);
	}

	/**
	 * Full-width row with default spacing that wraps through the flex-wrap class.
	 */
	public static HorizontalLayout formRow(Component... components) {
		HorizontalLayout row = new HorizontalLayout(components);
		row.setWidthFull();
		row.setPadding(false);
		row.addClassName("consulting-flex-wrap");
		return row;
	}

	/**
	 * Passes the padding as a CSS custom property that the list-row class can read, so item rows
	 * use var(--lumo-space-s) and compact rows var(--lumo-space-xs) without separate classes.
	 */
	private static HorizontalLayout baseListRow(String padding) {
		HorizontalLayout row = new HorizontalLayout();
		row.setWidthFull();
		row.setPadding(false);
		row.setAlignItems(Alignment.CENTER);
		row.addClassName("consulting-list-row");
		row.getElement().getStyle().set("--consulting-list-row-padding", padding);
		return row;
	}

	private static Div listRowText(String flex, String title, String detail) {
		return listRowText(flex, title, "700", detail);
	}

	/**
	 * The title falls back to "-" and its weight to 700; a null detail becomes an empty string, so
	 * the detail span is always present and every row has the same structure.
	 */
	private static Div listRowText(String flex, String title, String titleWeight, String detail) {
		Div text = new Div();
		text.getStyle().set("flex", flex);
		Span titleSpan = new Span(title == null || title.isBlank() ? "-" : title);
		titleSpan.addClassName("consulting-list-row-title");
		titleSpan.getStyle().set("font-weight", titleWeight == null || titleWeight.isBlank() ? "700" : titleWeight);
		Span detailSpan = new Span(detail == null ? "" : detail);
		detailSpan.addClassName("consulting-list-row-detail");
		text.add(titleSpan, detailSpan);
		return text;
	}

	/**
	 * Maps the status to a Lumo colour variant: READY to success, INCOMPLETE to error, WARNING to
	 * warning, and EMPTY or a null status to contrast.
	 */
	private static void applyProgressStepTheme(Button step, StepStatus status) {
		step.addThemeVariants(switch (status != null ? status : StepStatus.EMPTY) {
			case READY -> ButtonVariant.LUMO_SUCCESS;
			case INCOMPLETE -> ButtonVariant.LUMO_ERROR;
			case WARNING -> ButtonVariant.LUMO_WARNING;
			case EMPTY -> ButtonVariant.LUMO_CONTRAST;
		});
	}
}
