/*
 * Builds the mobile rendering of one item from a MobileEntityCardDefinition, in one of two
 * layouts. The two-argument constructor makes a card with a header and a facts block. The header
 * holds the title plus either a header action or a decorative chevron. The three-argument
 * constructor makes a list row whose title and summary facts sit inside one button, which calls
 * the open callback with the item. Both reuse the same private helpers for titles, facts and
 * action containers, and both append the optional footer action last.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.function.SerializableConsumer;

/** Renders a compact mobile summary of one entity with its facts and optional actions. */
final class MobileEntityCard<T> extends Div {

    MobileEntityCard(T item, MobileEntityCardDefinition<T> definition) {
        addClassName("flow-entity-mobile-card");
        // Flat-row cards cap their facts at summaryFieldLimit, while other cards show every
        // configured field.
        if (definition.flatRows()) addClassNames("flow-reference-flat-row", "ref-mobile-entity-card-surface");
        // A null or blank title becomes "-". This text is also the card's aria-label, even when a
        // title component replaces the visible title.
        String titleText = valueOrDash(definition.titleProvider().apply(item));
        Component title = createTitle(item, definition, titleText);
        title.addClassName("flow-entity-mobile-card-title");
        Div header = new Div(title, createHeaderTrailingComponent(item, definition));
        header.addClassName("flow-entity-mobile-card-header");
        Div facts = new Div();
        facts.addClassName("flow-entity-mobile-card-facts");
        definition.fields().stream()
                .limit(definition.flatRows() ? definition.summaryFieldLimit() : Long.MAX_VALUE)
                .forEach(field -> facts.add(createFact(item, field)));
        getElement().setAttribute("aria-label", titleText);
        add(header, facts);
        addFooterAction(item, definition);
    }

    MobileEntityCard(T item, MobileEntityCardDefinition<T> definition, SerializableConsumer<T> open) {
        addClassNames("flow-entity-mobile-card", "flow-entity-mobile-list-row");
        if (definition.summaryLabelsVisible()) addClassName("flow-entity-mobile-list-row-labeled");
        String titleText = valueOrDash(definition.titleProvider().apply(item));
        Component title = createTitle(item, definition, titleText);
        title.addClassName("flow-entity-mobile-card-title");
        Div facts = new Div();
        facts.addClassName("flow-entity-mobile-list-summary");
        // List rows always cap the summary; with the default limit of 2 and four configured
        // fields, only the first two appear.
        definition.fields().stream().limit(definition.summaryFieldLimit()).forEach(field -> facts.add(createFact(item, field)));
        Div text = new Div(title, facts);
        text.addClassName("flow-entity-mobile-list-text");
        Button main = new Button();
        main.addClassName("flow-entity-mobile-list-open");
        // The text block is appended to the button's element, so the whole title and summary area
        // is one click target that opens the item.
        main.getElement().appendChild(text.getElement());
        main.addClickListener(event -> open.accept(item));
        add(main);
        if (definition.headerActionProvider() != null) {
            Component action = definition.headerActionProvider().apply(item);
            // The header action sits beside the open button rather than inside it, in a container
            // that keeps its clicks from bubbling.
            if (action != null) add(createActionContainer(action, "flow-entity-mobile-list-actions"));
        }
        addFooterAction(item, definition);
        // Flat-row styling here also tags the open button and the summary block, not just the row
        // itself.
        if (definition.flatRows()) {
            addClassName("flow-reference-flat-row");
            addClassName("ref-mobile-entity-card-surface");
            main.addClassName("ref-mobile-entity-card-main");
            facts.addClassName("ref-mobile-entity-card-facts");
        }
    }

    /**
     * Returns the header action when a provider is set and yields a component for this item;
     * otherwise it returns a chevron hidden from assistive technology.
     */
    private Component createHeaderTrailingComponent(T item, MobileEntityCardDefinition<T> definition) {
        if (definition.headerActionProvider() != null) {
            Component action = definition.headerActionProvider().apply(item);
            if (action != null) return createActionContainer(action, "flow-entity-mobile-card-header-action");
        }

        Icon chevron = VaadinIcon.ANGLE_RIGHT.create();
        chevron.addClassName("flow-entity-mobile-card-chevron");
        chevron.getElement().setAttribute("aria-hidden", "true");
        return chevron;
    }

    private Component createTitle(T item, MobileEntityCardDefinition<T> definition, String fallbackText) {
        if (definition.titleComponentProvider() == null) return new Span(fallbackText);
        Component title = definition.titleComponentProvider().apply(item);
        // A title provider that returns null for this item falls back to the plain text title.
        return title != null ? title : new Span(fallbackText);
    }

    private Div createFact(T item, MobileEntityCardField<T> field) {
        // A null or blank label becomes "-", and a null value component becomes a "-" span, so
        // every fact shows both parts.
        Span label = new Span(valueOrDash(field.labelSupplier().get()));
        label.addClassName("flow-entity-mobile-card-label");

        Component value = field.componentProvider().apply(item);
        if (value == null) value = new Span("-");
        value.addClassName("flow-entity-mobile-card-value");

        Div fact = new Div(label, value);
        fact.addClassName("flow-entity-mobile-card-fact");
        if (field.inlineLabel()) {
            // The ": " suffix is added after the dash fallback, so an empty inline label shows as
            // "-: ".
            label.setText(label.getText() + ": ");
            fact.addClassName("flow-entity-mobile-card-fact-inline-label");
        }
        if (field.fullWidth()) fact.addClassName("flow-entity-mobile-card-fact-full-width");
        return fact;
    }

    private void addFooterAction(T item, MobileEntityCardDefinition<T> definition) {
        // No footer is added when no provider is set or when the provider returns null for this
        // item.
        if (definition.footerActionProvider() == null) return;
        Component action = definition.footerActionProvider().apply(item);
        if (action == null) return;

        Div footer = createActionContainer(action, "flow-entity-mobile-card-footer-action");
        if (definition.flatRows()) footer.addClassName("ref-mobile-entity-card-footer");
        add(footer);
    }

    private Div createActionContainer(Component action, String className) {
        Div container = new Div(action);
        container.addClassName(className);
        // Keeps clicks on the action from reaching the surrounding card.
        container.getElement().addEventListener("click", event -> {})
                .stopPropagation();
        return container;
    }

    /**
     * Null, empty and whitespace-only text are all shown as the same dash.
     */
    private String valueOrDash(String value) {
        return value != null && !value.isBlank() ? value : "-";
    }
}
