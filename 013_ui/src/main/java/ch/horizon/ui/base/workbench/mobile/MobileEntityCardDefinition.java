/*
 * Holds serializable settings that describe how one entity type is shown as mobile cards. These
 * cover the title text and optional title component, the ordered fact fields, optional header and
 * footer actions, sort options with a default, and layout flags. Instances come from the builder
 * through the package-private constructor. MobileEntityCard and other package code read them
 * through package-private accessors, and no field changes after construction.
 */
package ch.horizon.ui.base.workbench.mobile;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

/** Compact entity-card contract for mobile entity lists. */
public final class MobileEntityCardDefinition<T> implements Serializable {

    /**
     * Required; supplies the card's text title and its aria-label.
     */
    private final SerializableFunction<T, String> titleProvider;
    /**
     * This and the two action providers may be null, which the card treats as not configured.
     */
    private final SerializableFunction<T, Component> titleComponentProvider;
    private final List<MobileEntityCardField<T>> fields;
    private final SerializableFunction<T, Component> headerActionProvider;
    private final SerializableFunction<T, Component> footerActionProvider;
    private final List<MobileEntitySortOption> sortOptions;
    private final String defaultSortColumnKey;
    private final SortDirection defaultSortDirection;
    private final boolean fillAvailableHeight;
    private final int summaryFieldLimit;
    private final boolean summaryLabelsVisible;
    private final boolean flatRows;

    MobileEntityCardDefinition(SerializableFunction<T, String> titleProvider,
                               SerializableFunction<T, Component> titleComponentProvider,
                               List<MobileEntityCardField<T>> fields,
                               SerializableFunction<T, Component> headerActionProvider,
                               SerializableFunction<T, Component> footerActionProvider,
                               List<MobileEntitySortOption> sortOptions,
                               String defaultSortColumnKey,
                               SortDirection defaultSortDirection,
                               boolean fillAvailableHeight,
                               int summaryFieldLimit,
                               boolean summaryLabelsVisible,
                               boolean flatRows) {
        this.titleProvider = Objects.requireNonNull(titleProvider, "Title provider must not be null");
        this.titleComponentProvider = titleComponentProvider;
        // List.copyOf takes an unmodifiable snapshot and rejects null elements, so later builder
        // calls cannot change a definition that was already built.
        this.fields = List.copyOf(fields);
        this.headerActionProvider = headerActionProvider;
        this.footerActionProvider = footerActionProvider;
        this.sortOptions = List.copyOf(sortOptions);
        // May be null, meaning no default sort column; the builder has already checked any
        // non-null key against the sort options.
        this.defaultSortColumnKey = defaultSortColumnKey;
        this.defaultSortDirection = Objects.requireNonNull(defaultSortDirection, "Default sort direction must not be null");
        this.fillAvailableHeight = fillAvailableHeight;
        // Stored as given; the builder keeps it at 1 or above, with 2 as default.
        this.summaryFieldLimit = summaryFieldLimit;
        this.summaryLabelsVisible = summaryLabelsVisible;
        this.flatRows = flatRows;
    }

    /** Starts building a mobile card for one entity type. */
    public static <T> MobileEntityCardDefinitionBuilder<T> builder(SerializableFunction<T, String> titleProvider) {
        // The builder constructor null-checks the title provider before any other setting is made.
        return new MobileEntityCardDefinitionBuilder<>(titleProvider);
    }

    SerializableFunction<T, String> titleProvider() {
        return titleProvider;
    }

    SerializableFunction<T, Component> titleComponentProvider() {
        return titleComponentProvider;
    }

    /**
     * The list order is the display order, so a summary limit keeps the fields that were added
     * first.
     */
    List<MobileEntityCardField<T>> fields() {
        return fields;
    }

    SerializableFunction<T, Component> headerActionProvider() {
        return headerActionProvider;
    }

    SerializableFunction<T, Component> footerActionProvider() {
        return footerActionProvider;
    }

    List<MobileEntitySortOption> sortOptions() {
        return sortOptions;
    }

    String defaultSortColumnKey() {
        return defaultSortColumnKey;
    }

    SortDirection defaultSortDirection() {
        return defaultSortDirection;
    }

    int summaryFieldLimit() {
        return summaryFieldLimit;
    }

    boolean summaryLabelsVisible() {
        return summaryLabelsVisible;
    }

    boolean flatRows() {
        return flatRows;
    }

    boolean fillAvailableHeight() {
        return fillAvailableHeight;
    }

}
