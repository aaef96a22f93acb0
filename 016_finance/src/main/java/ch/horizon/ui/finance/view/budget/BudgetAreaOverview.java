/*
 * Renders budget rows grouped by direction, taking them from BudgetAnalysisPresenter.rows for the
 * chosen dimension. Each direction that has rows gets a heading with its summed monthly or yearly
 * total, followed by one block per row. A row with a single entry becomes a flat line with an edit
 * button. A row with several entries becomes a collapsible Details that lists each entry with its
 * own button. The snapshot, dimension, yearly flag and edit consumer are kept in fields because
 * addRow, money and editButton read them while the constructor builds the content.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetDirection;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchContextActions;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.details.Details;
import com.vaadin.flow.component.details.DetailsVariant;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.math.BigDecimal;
import java.util.function.Consumer;

public final class BudgetAreaOverview extends Div implements I18nSupport {

    private final BudgetSnapshot snapshot;
    private final String dimension;
    private final boolean yearly;
    private final Consumer<BudgetEntry> edit;

    public BudgetAreaOverview(
            BudgetSnapshot snapshot,
            boolean yearly,
            Consumer<BudgetEntry> edit,
            String editedKey) {
        // Defaults the dimension to "areas", which makes addRow derive the icon from the row's
        // entries and label the entry count with "group.parts".
        this(snapshot, yearly, edit, editedKey, "areas");
    }

    public BudgetAreaOverview(
            BudgetSnapshot snapshot,
            boolean yearly,
            Consumer<BudgetEntry> edit,
            String editedKey,
            String dimension) {
        this.snapshot = snapshot;
        this.dimension = dimension;
        this.yearly = yearly;
        this.edit = edit;
        addClassName("budget-area-overview");

        // The two localized strings are passed as labels for rows whose entries have no category
        // or no account.
        var rows = BudgetAnalysisPresenter.rows(
                snapshot,
                dimension,
                i18n("analysis.noCategory").get(),
                i18n("analysis.noAccount").get());
        // Headings follow BudgetDirection declaration order, and a direction with no rows gets no
        // heading at all.
        for (var direction : BudgetDirection.values()) {
            var areas = rows.stream()
                    .filter(row -> row.direction() == direction)
                    .toList();
            if (areas.isEmpty()) {
                continue;
            }
            var unknownAreas = areas.stream()
                    .anyMatch(row -> row.unknownCount() > 0);
            // Sums the per-row amounts starting from zero, so monthly rows of 100 and 250 give
            // 350; in yearly mode the annual values are summed instead.
            var total = areas.stream()
                    .map(row -> yearly ? row.annual() : row.monthly())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            var amount = money(total);
            // If any row has entries of unknown amount, the formatted total is wrapped in the
            // "analysis.areas.known-total" message, so the figure is shown as covering only known
            // amounts.
            if (unknownAreas) {
                amount.setText(i18n("analysis.areas.known-total")
                        .params(amount.getText())
                        .get());
            }
            var heading = new Div(
                    new H3(i18n(direction == BudgetDirection.INCOME ? "income" : "expenses").get()),
                    amount);
            heading.addClassName("budget-area-overview-heading");
            add(heading);
            areas.forEach(area -> addRow(area, editedKey));
        }
    }

    private void addRow(BudgetAnalysisRow area, String editedKey) {
        // The row's first entry supplies the account for the icon and the edit target of a
        // single-entry line, so entries must not be empty or getFirst throws.
        var entry = area.entries().getFirst();
        var account = entry.accountId() == null ? null : snapshot.accounts().get(entry.accountId());
        // In the accounts dimension, the wallet icon is used when the entry has no account, the
        // account is missing from the snapshot or it has no icon; other dimensions ask
        // BudgetIconSupport for an icon covering all the row's entries.
        var icon = (dimension.equals("accounts")
                ? account == null || account.icon() == null
                        ? VaadinIcon.WALLET
                        : BudgetIconSupport.icon(account.icon())
                : BudgetIconSupport.area(snapshot, area.entries())).create();
        icon.addClassName("budget-entry-icon");
        // Hidden from assistive technology because the label next to it already names the row.
        icon.getElement().setAttribute("aria-hidden", "true");

        var name = new Div(new Span(area.label()));
        name.addClassName("budget-area-overview-label");
        if (area.unknownCount() > 0) {
            var warning = new Span(i18n("unknown")
                    .params(area.unknownCount())
                    .get());
            warning.addClassName("flow-workbench-section-copy");
            name.add(warning);
        }
        // "open" is shown only when no entry has an amount; if at least one has an amount, the
        // row's monthly or annual total is shown.
        var amount = area.entries().stream().anyMatch(row -> row.amount() != null)
                ? money(yearly ? area.annual() : area.monthly())
                : new Span(i18n("open").get());
        amount.addClassName("budget-amount");
        // A single entry needs no expandable group, so the line carries the edit button directly
        // and the method returns early.
        if (area.entries().size() == 1) {
            var line = new Div(icon, name, amount, editButton(entry));
            line.addClassName("budget-area-overview-line");
            add(line);
            return;
        }
        var parts = new Span(i18n(dimension.equals("areas") ? "group.parts" : "analysis.positions")
                .params(area.entries().size())
                .get());
        parts.addClassName("budget-area-overview-parts");
        name.add(parts);
        var summary = new Div(icon, name, amount);
        summary.addClassName("budget-area-overview-summary");
        var children = new Div();
        children.addClassName("budget-area-overview-children");
        for (var child : area.entries()) {
            // A yearly child amount annualizes the raw amount through its frequency, while a
            // monthly one is read from the snapshot summary by entry key; entries without an
            // amount show "open".
            var childAmount = child.amount() == null
                    ? new Span(i18n("open").get())
                    : money(yearly
                            ? child.frequency().annualize(child.amount())
                            : snapshot.summary().monthlyAmounts().get(child.key()));
            var childRow = new Div(new Span(child.name()), childAmount, editButton(child));
            childRow.addClassName("budget-area-overview-child");
            children.add(childRow);
        }
        var details = new Details(summary, children);
        details.addThemeVariants(DetailsVariant.REVERSE);
        details.addClassName("budget-area-overview-group");
        // The group starts expanded only if it contains the entry whose key equals editedKey; a
        // null editedKey matches no entry, so every group starts closed.
        details.setOpened(area.entries().stream().anyMatch(row -> row.key().equals(editedKey)));
        add(details);
    }

    private Span money(BigDecimal amount) {
        // Formats in the draft's currency, and the "sensitive-data" class marks the value as
        // personal financial data.
        var value = new Span(FormatUtil.formatCurrency(amount, snapshot.draft().currency()));
        value.addClassNames("budget-amount", "sensitive-data");
        return value;
    }

    private Button editButton(BudgetEntry entry) {
        var button = WorkbenchContextActions.action(
                VaadinIcon.PENCIL,
                () -> edit.accept(entry));
        var label = i18n("analysis.entry.edit").params(entry.name()).get();
        button.setAriaLabel(label);
        button.setTooltipText(label);
        // Editing is disabled for archived snapshots and in demo mode; the button is still shown.
        button.setEnabled(!snapshot.archived() && !DemoAccess.isDemo());
        return button;
    }

    @Override
    public String getI18nPrefix() {
        return "budget.";
    }
}
