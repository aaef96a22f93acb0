/*
 * Builds a sortable grid and a matching mobile card layout for one kind of cash-flow entity,
 * selected by `kind`. Each row shows a display name, a caller-supplied classification, the amount
 * with its cadence, the persona, a start description, the target portfolio, and delete and edit
 * actions. Every cell value comes from a lambda defined once in the constructor, and both the grid
 * columns and the card fields reuse it. Creating, editing and deleting are handed to callbacks.
 * The grid, cards, data, filter text and add button go to the inherited `initialize`, which
 * returns a Boolean signal that switches the add button between its full and compact label.
 */
package ch.horizon.ui.finance.view.consulting.sections;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.CashflowTiming;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchGridAction;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingDataGapTargetResolver;
import ch.horizon.ui.finance.view.consulting.workflow.ConsultingSectionAnchorSupport;
import ch.horizon.ui.util.I18nBuilder;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridSortOrder;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.SortDirection;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * `T` must be both a persisted entity and a `CashflowSource`, so one list can use `getId()` for
 * anchors and the cash-flow getters for cells.
 */
public final class ConsultingCashflowList<T extends AbstractBaseEntity & CashflowSource>
        extends ConsultingPlanningList<T> {

    /**
     * Only the age start text is resolved through this prefix with `I18nBuilder`; every other
     * label goes through the `text` function passed to the constructor.
     */
    private static final String I18N_PREFIX = "consulting.cockpit.view.cashflows.";

    /**
     * `kind` feeds a CSS class, the filter prefix `"cashflows.<kind>."` and the add-button keys.
     * `factory` supplies the blank entity for "add". `classification` fills the second column and
     * card field.
     */
    public ConsultingCashflowList(
            final Class<T> type,
            final List<T> data,
            final String kind,
            final Function<String, String> text,
            final Function<T, String> classification,
            final Supplier<T> factory,
            final Consumer<T> edit,
            final Consumer<T> delete) {
        addClassNames("consulting-cashflow-list", "consulting-cashflow-list-%s".formatted(kind));
        // Computed once per construction and passed to the delete action, the edit action and the
        // add button, so demo sessions get a list whose actions all carry `false`.
        final var editable = !DemoAccess.isDemo();
        // A null or blank label falls back to the localized "unnamed" text. The same function
        // drives the name column, its comparator, the card title and the filter text, so unnamed
        // rows sort and filter under that fallback string.
        final Function<T, String> displayName = source -> source.getLabel() == null || source.getLabel().isBlank()
                ? text.apply("cashflows.unnamed")
                : source.getLabel();
        final Function<T, String> person = source -> source.getPersona() == null
                ? text.apply("cashflows.no-persona")
                : source.getPersona().getLabel();
        // Guards both the projection portfolio and its inner portfolio, because either level may
        // be null.
        final Function<T, String> target = source -> source.getTargetProjectionPortfolio() == null
                        || source.getTargetProjectionPortfolio().getPortfolio() == null
                ? text.apply("cashflows.no-target")
                : source.getTargetProjectionPortfolio().getPortfolio().getLabel();
        // Builds a new component on each call, so the grid cell and the card field never share a
        // component instance. A null amount shows the pending text. A null timing shows the
        // pending cadence, a one-time timing shows "once", and any other timing shows "monthly".
        final Function<T, Component> amount = source -> {
            final Component value = source.getAmount() == null
                    ? new Span(text.apply("cashflows.value.pending"))
                    : FormatUtil.createSensitiveAmount(source.getAmount(), source.getCurrency());
            final var cadence = text.apply(source.getTiming() == null
                    ? "cashflows.frequency.pending"
                    : source.getTiming().isOneTimeEvent()
                            ? "cashflows.frequency.once"
                            : "cashflows.frequency.monthly");
            final Span frequency = new Span(cadence);
            frequency.addClassName("consulting-cashflow-frequency");
            final var cell = new Div(value, frequency);
            cell.addClassName("consulting-cashflow-amount-cell");
            return cell;
        };
        // Builds a fresh action row per entity: delete first, then edit. Each action captures its
        // own `source`. The row is tagged with a data-gap anchor token built from the entity's
        // simple class name and id, for example `EmploymentIncome` with id 7.
        final Function<T, Component> actions = source -> {
            final var row = WorkbenchGridActions.createDirect(List.of(
                    new WorkbenchGridAction(
                            VaadinIcon.TRASH,
                            text.apply("cashflows.delete"),
                            () -> delete.accept(source),
                            editable,
                            true),
                    new WorkbenchGridAction(
                            VaadinIcon.ANGLE_RIGHT,
                            text.apply("cashflows.edit"),
                            () -> edit.accept(source),
                            editable,
                            false)));
            ConsultingSectionAnchorSupport.addDataGapAnchors(
                    row,
                    ConsultingDataGapTargetResolver.anchorToken(
                            type.getSimpleName(),
                            source.getId()));
            return row;
        };
        // Goal lists head this column with the goal-priority label; every other kind uses the
        // generic classification header. The same title is reused for the card field.
        final var classificationTitle = text.apply(kind.equals("goal")
                ? "cashflows.form.goal-priority"
                : "cashflows.column.classification");
        // Passing `false` turns off automatic bean columns, so only the columns added below
        // appear.
        final Grid<T> grid = new Grid<>(type, false);
        // The intersection casts with `Serializable` make the stored lambdas serializable along
        // with the grid. Sorting compares the displayed text, not the raw label.
        grid.addColumn((ValueProvider<T, String> & Serializable) displayName::apply)
                .setKey("name").setHeader(text.apply("cashflows.column.name"))
                .setComparator((ValueProvider<T, String> & Serializable) displayName::apply).setSortable(true)
                .setFlexGrow(1);
        // No comparator is set here or on the amount, start and target columns; only name and
        // person are sortable.
        grid.addColumn((ValueProvider<T, String> & Serializable) classification::apply)
                .setKey("classification")
                .setHeader(classificationTitle).setWidth("9rem").setFlexGrow(0);
        grid.addComponentColumn((ValueProvider<T, Component> & Serializable) amount::apply)
                .setKey("amount").setHeader(text.apply("cashflows.form.amount"))
                .setWidth("13rem").setFlexGrow(0).setTextAlign(ColumnTextAlign.END);
        grid.addColumn((ValueProvider<T, String> & Serializable) person::apply).setKey("person")
                .setHeader(text.apply("cashflows.form.persona"))
                .setComparator((ValueProvider<T, String> & Serializable) person::apply).setSortable(true)
                .setWidth("12rem").setFlexGrow(0);
        // `start` is called per cell with the row's timing; see that method for how each trigger
        // type is described.
        grid.addColumn(
                (ValueProvider<T, String> & Serializable) source ->
                        start(source.getTiming(), text))
                .setKey("start").setHeader(text.apply("cashflows.column.start")).setWidth("15rem")
                .setFlexGrow(0);
        grid.addColumn((ValueProvider<T, String> & Serializable) target::apply).setKey("target")
                .setHeader(text.apply("cashflows.form.target-portfolio"))
                .setWidth("16rem").setFlexGrow(0);
        WorkbenchGridActions.configureDirectActionColumn(
                grid.addComponentColumn((ValueProvider<T, Component> & Serializable) actions::apply),
                2).setKey("actions");
        // The initial ascending sort by name matches the card layout's default sort.
        grid.sort(GridSortOrder.asc(grid.getColumnByKey("name")).build());
        // The card layout mirrors the grid columns. It offers sort options only for `"name"` and
        // `"person"`, the two sortable grid column keys. The limit of 5 equals the number of
        // fields added.
        final var cards = MobileEntityCardDefinition.<T>builder(
                        (SerializableFunction<T, String> & Serializable) displayName::apply)
                .withTitleComponent(
                        (SerializableFunction<T, Component> & Serializable) source ->
                                new Span(displayName.apply(source)))
                .withHeaderAction((SerializableFunction<T, Component> & Serializable) actions::apply)
                .addTextField(
                        (SerializableSupplier<String> & Serializable) () ->
                                classificationTitle,
                        (SerializableFunction<T, String> & Serializable) classification::apply)
                .addComponentField(
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.form.amount"),
                        (SerializableFunction<T, Component> & Serializable) amount::apply)
                .addTextField(
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.form.persona"),
                        (SerializableFunction<T, String> & Serializable) person::apply)
                .addTextField(
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.column.start"),
                        (SerializableFunction<T, String> & Serializable) source ->
                                start(source.getTiming(), text))
                .addFullWidthTextField(
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.form.target-portfolio"),
                        (SerializableFunction<T, String> & Serializable) target::apply)
                .addSortOption(
                        "name",
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.column.name"))
                .addSortOption(
                        "person",
                        (SerializableSupplier<String> & Serializable) () ->
                                text.apply("cashflows.form.persona"))
                .defaultSort("name", SortDirection.ASCENDING).summaryFieldLimit(5).flatRows().build();
        // "Add" reuses the edit callback on a new entity from `factory`. The same runnable is
        // handed to both the button and `initialize`.
        final Runnable add = () -> edit.accept(factory.get());
        final Button primary = new Button(
                text.apply("cashflows.%s.add".formatted(kind)),
                VaadinIcon.PLUS.create(),
                (ComponentEventListener<ClickEvent<Button>> & Serializable) event -> add.run());
        primary.setEnabled(editable);
        primary.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        primary.setAriaLabel(text.apply("cashflows.%s.add".formatted(kind)));
        primary.setTooltipText(text.apply("cashflows.%s.add".formatted(kind)));
        // The filter text joins name, person and classification with spaces, for example `"Salary
        // Anna Net"`. Amount, start and target are not searchable. The returned signal reports
        // whether the compact layout is active.
        final Signal<Boolean> compact = initialize(
                data,
                grid,
                cards,
                source -> displayName.apply(source) + " " + person.apply(source) + " " +
                        classification.apply(source),
                "cashflows.%s.".formatted(kind),
                text,
                add,
                84.0,
                false,
                primary);
        // Only the visible label follows the signal. For kind `"income"` with compact `true` the
        // key is `"cashflows.income.add.compact"`. The aria label and tooltip keep the full text
        // set above.
        primary.bindText(
                compact.map(
                        (SignalMapper<Boolean, String> & Serializable) isCompact ->
                                text.apply(
                                        "cashflows.%s%s".formatted(kind, isCompact ? ".add.compact" : ".add"))));
    }

    @Override
    protected boolean useLeadingEmptyHint() {
        return true;
    }

    /**
     * Returns the pending text when the timing, its trigger type, or the field that trigger needs
     * is null. A `DATE` start is formatted with this component's locale. `RETIREMENT` and `FIRE`
     * map to fixed labels. The switch has no default, so adding a trigger constant fails
     * compilation until a case is added here.
     */
    private String start(final CashflowTiming source, final Function<String, String> text) {
        if (source == null || source.getStartTriggerType() == null) {
            return text.apply("cashflows.start.pending");
        }
        return switch (source.getStartTriggerType()) {
            case DATE -> source.getStartDate() == null
                    ? text.apply("cashflows.start.pending")
                    : FormatUtil.formatDate(source.getStartDate(), getLocale());
            // Resolves `"consulting.cockpit.view.cashflows.start.age"` through `I18nBuilder` on
            // this component, with the age as its parameter, for example 65.
            case AGE -> source.getStartAge() == null
                    ? text.apply("cashflows.start.pending")
                    : new I18nBuilder(this, I18N_PREFIX).key("start.age").params(source.getStartAge())
                            .get();
            case RETIREMENT -> text.apply("cashflows.start.retirement");
            case FIRE -> text.apply("cashflows.start.independence");
        };
    }
}
