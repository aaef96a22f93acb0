/*
 * Collects mobile card settings step by step and turns them into an immutable
 * MobileEntityCardDefinition. Only the title provider is given up front. Every other setter is
 * optional, returns the builder for chaining and null-checks its required argument at once, so a
 * bad call fails where it is made. Fact methods append to one ordered list whose order becomes the
 * display order, and the text variants wrap a string provider in a function that produces a Span.
 * build then checks the sort options as a whole, since duplicates and the default key can only be
 * judged once all calls are done.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Builder for the compact mobile entity-card contract. */
public final class MobileEntityCardDefinitionBuilder<T> {

    private final SerializableFunction<T, String> titleProvider;
    /**
     * Stays null unless withTitleComponent is called, and the card then shows the plain text
     * title.
     */
    private SerializableFunction<T, Component> titleComponentProvider;
    private final List<MobileEntityCardField<T>> fields = new ArrayList<>();
    private SerializableFunction<T, Component> headerActionProvider;
    private SerializableFunction<T, Component> footerActionProvider;
    private final List<MobileEntitySortOption> sortOptions = new ArrayList<>();
    private String defaultSortColumnKey;
    /**
     * Ascending unless defaultSort sets another direction; the definition requires it to be
     * non-null.
     */
    private SortDirection defaultSortDirection = SortDirection.ASCENDING;
    private boolean fillAvailableHeight;
    /**
     * Two summary facts by default; summaryFieldLimit accepts only values of 1 or more.
     */
    private int summaryFieldLimit = 2;
    private boolean summaryLabelsVisible;
    private boolean flatRows;

    MobileEntityCardDefinitionBuilder(SerializableFunction<T, String> titleProvider) {
        this.titleProvider = Objects.requireNonNull(titleProvider, "Title provider must not be null");
    }

    /** Adds a component as the prominent card title. */
    public MobileEntityCardDefinitionBuilder<T> withTitleComponent(SerializableFunction<T, Component> componentProvider) {
        // A later call replaces the earlier provider rather than adding a second title.
        this.titleComponentProvider = Objects.requireNonNull(componentProvider, "Title component provider must not be null");
        return this;
    }

    /** Adds a labeled text fact. */
    public MobileEntityCardDefinitionBuilder<T> addTextField(SerializableSupplier<String> labelSupplier,
                                                             SerializableFunction<T, String> valueProvider) {
        return addTextField(labelSupplier, valueProvider, false);
    }

    /** Adds a compact text fact whose label is shown inline before the value. */
    public MobileEntityCardDefinitionBuilder<T> addLabeledTextField(SerializableSupplier<String> labelSupplier,
                                                                    SerializableFunction<T, String> valueProvider) {
        // Checked here because the wrapper lambda below would otherwise fail only when a card is
        // rendered.
        Objects.requireNonNull(valueProvider, "Value provider must not be null");
        // Unlike the other text facts, this one is marked inline-label and never full width.
        fields.add(new MobileEntityCardField<>(Objects.requireNonNull(labelSupplier, "Label supplier must not be null"),
                (SerializableFunction<T, Component> & Serializable) item -> {
                    String value = valueProvider.apply(item);
                    return new Span(value != null && !value.isBlank() ? value : "-");
                },
                false,
                true));
        return this;
    }

    /** Adds a labeled text fact rendered at full width. */
    public MobileEntityCardDefinitionBuilder<T> addFullWidthTextField(SerializableSupplier<String> labelSupplier,
                                                                      SerializableFunction<T, String> valueProvider) {
        return addTextField(labelSupplier, valueProvider, true);
    }

    private MobileEntityCardDefinitionBuilder<T> addTextField(SerializableSupplier<String> labelSupplier,
                                                              SerializableFunction<T, String> valueProvider,
                                                              boolean fullWidth) {
        Objects.requireNonNull(valueProvider, "Value provider must not be null");
        // The wrapper turns each value into a Span, so an empty or blank string shows as "-",
        // while "Open" is shown as is.
        return addComponentField(labelSupplier, (SerializableFunction<T, Component> & Serializable) item -> {
            String value = valueProvider.apply(item);
            return new Span(value != null && !value.isBlank() ? value : "-");
        }, fullWidth);
    }

    /** Adds a labeled component fact. */
    public MobileEntityCardDefinitionBuilder<T> addComponentField(SerializableSupplier<String> labelSupplier,
                                                                  SerializableFunction<T, Component> componentProvider) {
        return addComponentField(labelSupplier, componentProvider, false);
    }

    /** Adds a labeled component fact rendered at full width. */
    public MobileEntityCardDefinitionBuilder<T> addFullWidthComponentField(SerializableSupplier<String> labelSupplier,
                                                                           SerializableFunction<T, Component> componentProvider) {
        return addComponentField(labelSupplier, componentProvider, true);
    }

    private MobileEntityCardDefinitionBuilder<T> addComponentField(SerializableSupplier<String> labelSupplier,
                                                                   SerializableFunction<T, Component> componentProvider,
                                                                   boolean fullWidth) {
        // Fields are appended in call order; adding name, status, then date means a summary limit
        // of 2 shows name and status.
        fields.add(new MobileEntityCardField<>(Objects.requireNonNull(labelSupplier, "Label supplier must not be null"),
                Objects.requireNonNull(componentProvider, "Component provider must not be null"),
                fullWidth,
                false));
        return this;
    }

    /** Adds one action component at the card footer. */
    public MobileEntityCardDefinitionBuilder<T> withFooterAction(SerializableFunction<T, Component> componentProvider) {
        // Only one footer action is kept, so calling this again replaces the earlier provider.
        this.footerActionProvider = Objects.requireNonNull(componentProvider, "Footer action provider must not be null");
        return this;
    }

    /** Adds compact entity actions to the card header. */
    public MobileEntityCardDefinitionBuilder<T> withHeaderAction(SerializableFunction<T, Component> componentProvider) {
        // Only one header provider is kept; several actions must be combined into the one
        // component it returns.
        this.headerActionProvider = Objects.requireNonNull(componentProvider, "Header action provider must not be null");
        return this;
    }

    /** Adds an ascending entity-card sort option labelled by the given supplier. */
    public MobileEntityCardDefinitionBuilder<T> addSortOption(String columnKey, SerializableSupplier<String> labelSupplier) {
        // Options are only collected here; duplicate keys are detected in build, not when an
        // option is added.
        return addSortOption(columnKey, labelSupplier, SortDirection.ASCENDING);
    }

    /** Adds an entity-card sort option with an explicit default direction. */
    public MobileEntityCardDefinitionBuilder<T> addSortOption(String columnKey,
                                                              SerializableSupplier<String> labelSupplier,
                                                              SortDirection defaultDirection) {
        // Only the direction is null-checked here; the key and label supplier are passed on as
        // given.
        sortOptions.add(new MobileEntitySortOption(columnKey,
                labelSupplier,
                Objects.requireNonNull(defaultDirection, "Default direction must not be null")));
        return this;
    }

    /** Selects the default sort column and direction; the column must be a configured sort option. */
    public MobileEntityCardDefinitionBuilder<T> defaultSort(String columnKey, SortDirection direction) {
        // The key is matched against the sort options only in build, so defaultSort may be called
        // before or after the matching addSortOption.
        this.defaultSortColumnKey = Objects.requireNonNull(columnKey, "Default sort column key must not be null");
        this.defaultSortDirection = Objects.requireNonNull(direction, "Default sort direction must not be null");
        return this;
    }

    /** Limits the number of facts shown in the collapsed summary. */
    public MobileEntityCardDefinitionBuilder<T> summaryFieldLimit(int limit) {
        // Zero or negative limits are rejected at once; for example, 0 throws while 1 shows a
        // single summary fact.
        if (limit < 1) throw new IllegalArgumentException("Summary field limit must be positive");
        this.summaryFieldLimit = limit;
        return this;
    }

    /** Shows field labels inside the collapsed summary. */
    public MobileEntityCardDefinitionBuilder<T> showSummaryLabels() {
        // There is no call to turn labels off again; the same holds for flatRows and
        // fillAvailableHeight.
        this.summaryLabelsVisible = true;
        return this;
    }

    /** Renders cards in the flat-row visual style. */
    public MobileEntityCardDefinitionBuilder<T> flatRows() {
        this.flatRows = true;
        return this;
    }

    /** Marks the cards to fill the available height. */
    public MobileEntityCardDefinitionBuilder<T> fillAvailableHeight() {
        this.fillAvailableHeight = true;
        return this;
    }

    /**
     * Can be called more than once; each call validates again and builds from the current state,
     * and the definition constructor copies the lists.
     */
    public MobileEntityCardDefinition<T> build() {
        validateSortOptions();
        return new MobileEntityCardDefinition<>(titleProvider,
                titleComponentProvider,
                fields,
                headerActionProvider,
                footerActionProvider,
                sortOptions,
                defaultSortColumnKey,
                defaultSortDirection,
                fillAvailableHeight,
                summaryFieldLimit,
                summaryLabelsVisible,
                flatRows);
    }

    private void validateSortOptions() {
        // Set.add returns false for a key already seen, which finds duplicates in a single pass.
        Set<String> keys = new HashSet<>();
        for (MobileEntitySortOption option : sortOptions) {
            if (!keys.add(option.columnKey())) {
                throw new IllegalStateException("Duplicate mobile sort column key: " + option.columnKey());
            }
        }
        // A null default key means no default sort and passes; a key without a matching option
        // fails the build, for example defaultSort("date", ...) when only a "name" option exists.
        if (defaultSortColumnKey != null && !keys.contains(defaultSortColumnKey)) {
            throw new IllegalStateException("Default mobile sort column is not configured as sort option: " + defaultSortColumnKey);
        }
    }
}
