/*
 * Compares planned monthly expenses per benchmark area with CHF reference values, using the
 * comparisons built by BudgetBenchmarkPresenter.present. When the data cannot be compared, or no
 * comparison exists, a single explanatory paragraph replaces the table. Cases that block
 * comparison are a draft currency other than CHF, entries of unknown amount, an unspecified
 * household type and expense entries with no area. Otherwise the same comparisons are shown both
 * as a grid and as a card list inside a WorkbenchResponsiveCollection. The settings button opens a
 * dialog that edits the household type and the category-to-area mapping, and the snapshot that
 * BudgetService returns is handed to the caller's saved consumer.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetOption;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetBenchmarkArea;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.finance.model.budget.BudgetHouseholdType;
import ch.horizon.finance.model.budget.BudgetPreferences;
import ch.horizon.finance.service.budget.BudgetBenchmarkCatalog;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyCardList;
import ch.horizon.ui.base.workbench.WorkbenchReadOnlyTableSupport;
import ch.horizon.ui.base.workbench.WorkbenchResponsiveCollection;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.grid.ColumnTextAlign;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.math.BigDecimal;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Compares planned expenses with reference values, showing scope, source, date, and quality labels. */
public final class BudgetBenchmarkPanel extends Div implements I18nSupport {

    public BudgetBenchmarkPanel(
            BudgetSnapshot snapshot,
            BudgetService service,
            Consumer<BudgetSnapshot> saved) {
        addClassName("budget-benchmarks");
        // States the reference period of the catalog values so the user knows which period the
        // reference values describe.
        add(new Paragraph(i18n("limits")
                .params(BudgetBenchmarkCatalog.period())
                .get()));
        add(new Paragraph(i18n("profile").get() + ": "
                + i18n("household." + snapshot.preferences().householdType().name()).get()));

        var result = BudgetBenchmarkPresenter.present(snapshot);
        // Any of these conditions makes the comparison misleading, because references are CHF
        // amounts for a specific household type and assume every expense has a known amount and an
        // area.
        var incomplete = snapshot.draft().currency() != Currency.CHF
                || snapshot.summary().unknownCount() > 0
                || snapshot.preferences().householdType() == BudgetHouseholdType.UNSPECIFIED
                || result.unmappedItems() > 0;
        if (incomplete || result.comparisons().isEmpty()) {
            // The first matching cause wins, in the order currency, unknown amounts, unmapped
            // items. An unspecified household or an empty comparison list falls through to
            // "choose". For example, a CHF budget with no unknowns and 2 unmapped items selects
            // "unmapped" with parameter 2. The unmapped count is passed as the parameter whichever
            // key is chosen.
            var message = snapshot.draft().currency() != Currency.CHF
                    ? "chf"
                    : snapshot.summary().unknownCount() > 0
                            ? "incomplete"
                            : result.unmappedItems() > 0
                                    ? "unmapped"
                                    : "choose";
            add(new Paragraph(i18n(message)
                    .params(result.unmappedItems())
                    .get()));
        } else {
            var grid = new Grid<BudgetBenchmarkPresenter.Comparison>();
            grid.setSelectionMode(Grid.SelectionMode.NONE);
            grid.setAllRowsVisible(true);
            WorkbenchReadOnlyTableSupport.configure(grid);
            grid.setMinHeight("0");
            // The area column is the only one that grows, so the amount and quality columns keep
            // their natural widths.
            WorkbenchReadOnlyTableSupport.setHeader(
                    grid.addComponentColumn(row -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                            new Span(i18n("area." + row.reference().area().name()).get())))
                            .setFlexGrow(1)
                            .setWidth("12rem"),
                    i18n("area").get());
            WorkbenchReadOnlyTableSupport.setHeader(
                    grid.addComponentColumn(row -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                            amount(row.plannedMonthly())))
                            .setTextAlign(ColumnTextAlign.END)
                            .setAutoWidth(true)
                            .setFlexGrow(0),
                    i18n("planned").get());
            // The header names the catalog period, because the reference amount belongs to that
            // period rather than to the budget.
            WorkbenchReadOnlyTableSupport.setHeader(
                    grid.addComponentColumn(row -> WorkbenchReadOnlyTableSupport.wrapCellContent(
                            amount(row.reference().monthlyChf())))
                            .setTextAlign(ColumnTextAlign.END)
                            .setAutoWidth(true)
                            .setFlexGrow(0),
                    i18n("reference").params(BudgetBenchmarkCatalog.period()).get());
            // The quality label comes from the catalog reference and is shown upper-cased as plain
            // text in both the grid and the cards.
            WorkbenchReadOnlyTableSupport.setHeader(
                    grid.addColumn(row -> row.reference().quality().toUpperCase())
                            .setWidth("6rem")
                            .setFlexGrow(0),
                    i18n("quality").get());
            // The grid and the card list are built from the same comparison list, so both views
            // show identical rows in catalog order.
            grid.setItems(result.comparisons());
            var cards = new WorkbenchReadOnlyCardList();
            result.comparisons().forEach(row -> {
                var metrics = new WorkbenchMetricStrip(2);
                metrics.addMetric(i18n("planned").get(), amount(row.plannedMonthly()), null);
                metrics.addMetric(
                        i18n("reference").params(BudgetBenchmarkCatalog.period()).get(),
                        amount(row.reference().monthlyChf()),
                        null);
                cards.addCard(
                        new H3(i18n("area." + row.reference().area().name()).get()),
                        metrics,
                        new Paragraph(i18n("quality").get() + ": "
                                + row.reference().quality().toUpperCase()));
            });
            add(new WorkbenchResponsiveCollection(grid, cards, 48.0));
        }

        // The source paragraph cites the catalog table and its publication value, and sits inside
        // a collapsed Details below either the table or the message.
        add(new Details(i18n("details").get(), new Div(
                new Paragraph(i18n("source")
                        .params(BudgetBenchmarkCatalog.table(), BudgetBenchmarkCatalog.published())
                        .get()),
                new Paragraph(i18n("quality.copy").get()))));
        var settings = new Button(i18n("settings").get(), VaadinIcon.PENCIL.create(),
                event -> configure(snapshot, service, saved));
        settings.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Settings can only be changed outside demo mode and on a snapshot that is not archived.
        settings.setEnabled(!DemoAccess.isDemo() && !snapshot.archived());
        add(settings);
    }

    private Span amount(BigDecimal amount) {
        // Always formats in CHF, not the draft currency: references are CHF values, and the table
        // only appears when the draft currency is CHF.
        var value = new Span(FormatUtil.formatCurrency(amount, Currency.CHF));
        value.addClassNames("sensitive-data", "budget-amount");
        return value;
    }

    private void configure(
            BudgetSnapshot snapshot,
            BudgetService service,
            Consumer<BudgetSnapshot> saved) {
        var components = new Div();
        components.add(new Paragraph(i18n("mapping.help").get()));
        var household = new ComboBox<BudgetHouseholdType>(i18n("profile").get());
        household.setWidthFull();
        household.setItemLabelGenerator(value -> i18n("household." + value.name()).get());
        // Household types are sorted by their localized label using a collator for the UI locale,
        // so the order matches what the user reads. The cast types the label generator as a
        // Function for Comparator.comparing.
        household.setItems(Arrays.stream(BudgetHouseholdType.values())
                .sorted(Comparator.comparing(
                        (java.util.function.Function<BudgetHouseholdType, String>) household
                                .getItemLabelGenerator(),
                        Collator.getInstance(getLocale())))
                .toList());
        household.setValue(snapshot.preferences().householdType());
        components.add(household);
        // A LinkedHashMap keeps the controls in the same sorted order as shown, keyed by category
        // id, so the save action can map each choice back to its category.
        Map<Long, ComboBox<BudgetBenchmarkArea>> controls = new LinkedHashMap<>();
        // Only categories without a usage, or whose usage supports expenses, get a control,
        // because the presenter benchmarks expense entries only.
        snapshot.categories().values().stream()
                .filter(value -> value.usage() == null
                        || value.usage().supports(BudgetDirection.EXPENSE))
                .sorted(Comparator.comparing(BudgetOption::label,
                        Collator.getInstance(getLocale())))
                .forEach(category -> {
                    var control = new ComboBox<BudgetBenchmarkArea>(category.label());
                    control.setWidthFull();
                    control.setClearButtonVisible(true);
                    // An empty control means the category has no explicit area and inherits one
                    // from its parents; clearing it therefore removes the mapping rather than
                    // storing null.
                    control.setPlaceholder(i18n("mapping.inherit").get());
                    control.setItemLabelGenerator(value -> i18n("area." + value.name()).get());
                    control.setItems(Arrays.stream(BudgetBenchmarkArea.values())
                            .sorted(Comparator.comparing(control.getItemLabelGenerator(),
                                    Collator.getInstance(getLocale())))
                            .toList());
                    // Preselects only the explicit mapping for this category; an inherited area is
                    // not shown here, so the placeholder appears instead.
                    control.setValue(snapshot.preferences().categoryAreas().get(category.id()));
                    controls.put(category.id(), control);
                    components.add(control);
                });
        new BudgetDialog(i18n("settings").get(), components, () -> {
            // Starting from a copy of the stored mapping keeps entries for categories that have no
            // control in this dialog; only categories shown are updated or removed.
            var mapping = new HashMap<>(snapshot.preferences().categoryAreas());
            controls.forEach((id, control) -> {
                if (control.getValue() == null) {
                    mapping.remove(id);
                } else {
                    mapping.put(id, control.getValue());
                }
            });
            // Stored allocations are passed through unchanged alongside the snapshot id and
            // version; only the household type and the mapping come from the dialog, and the
            // returned snapshot goes to saved.
            saved.accept(service.updatePreferences(snapshot.id(), snapshot.version(),
                    new BudgetPreferences(
                            snapshot.preferences().allocations(),
                            household.getValue(),
                            mapping)));
        }).open();
    }

    @Override
    public String getI18nPrefix() {
        return "budget.benchmark.";
    }
}
