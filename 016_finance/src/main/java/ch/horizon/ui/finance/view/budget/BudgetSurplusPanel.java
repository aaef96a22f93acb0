/*
 * Shows a budget's monthly surplus split into named allocations, and opens a dialog to edit that
 * split. The constructor lists the stored allocations, shows the unallocated or over-allocated
 * remainder, and enables the edit button only under set conditions. The editor keeps a mutable
 * list of row field groups and republishes an immutable copy into a signal after each change, so
 * the assigned total, remaining amount, progress bar and row numbers recompute. The dialog
 * receives a validator that checks every row and a save action that sends the rows to the budget
 * service and passes the returned snapshot to the callback.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.dto.budget.BudgetSnapshot;
import ch.horizon.finance.model.budget.BudgetAllocationPurpose;
import ch.horizon.finance.model.budget.BudgetSurplusAllocation;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.ui.base.form.MoneyFieldValidationSupport;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchMetricGroup;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.finance.dialog.budget.BudgetDialog;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.badge.Badge;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.H3;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Shows how the monthly surplus is allocated and opens an editor for the allocations.
 */
public final class BudgetSurplusPanel extends Div implements I18nSupport, ReactiveSupport {

    /**
     * Cap on editor rows; addRow silently ignores any further row, including stored allocations
     * past this count when the editor opens.
     */
    private static final int MAX_ALLOCATIONS = 20;
    /**
     * Inner, non-static class so it can use the panel's i18n lookup and locale; one instance backs
     * one editable row.
     */
    private final class AllocationFields {
        private final String key;
        private final TextField name = new TextField();
        private final ComboBox<BudgetAllocationPurpose> purpose = new ComboBox<>();
        private final BigDecimalField amount = new BigDecimalField();
        private final Div content = new Div(name, purpose, amount);

        private AllocationFields(BudgetSurplusAllocation allocation, BudgetSnapshot snapshot) {
            // New rows get a random key, while existing rows keep theirs, so the saved allocation
            // keeps its identity.
            key = allocation == null ? UUID.randomUUID().toString() : allocation.key();
            name.setLabel(i18n("name").get());
            name.setMaxLength(120);
            name.setRequiredIndicatorVisible(true);
            purpose.setLabel(i18n("purpose").get());
            purpose.setItemLabelGenerator(value -> i18n("purpose." + value.name()).get());
            // Items are sorted by their localized label with a locale-aware Collator, so the list
            // follows the text the user reads, not enum order.
            purpose.setItems(Arrays.stream(BudgetAllocationPurpose.values()).sorted(
                    Comparator.comparing(purpose.getItemLabelGenerator()::apply, Collator.getInstance(getLocale()))).toList());
            // New rows default to RESERVE, so purpose is never empty unless the user clears it.
            purpose.setValue(allocation == null ? BudgetAllocationPurpose.RESERVE : allocation.purpose());
            amount.setLabel(i18n("monthly").params(snapshot.draft().currency().name()).get());
            amount.setRequiredIndicatorVisible(true);
            // EAGER mode updates the value on each keystroke, so the running totals change while
            // typing.
            amount.setValueChangeMode(ValueChangeMode.EAGER);
            content.addClassName("budget-allocation-editor-row");
            if (allocation != null) {
                name.setValue(allocation.name());
                amount.setValue(allocation.monthlyAmount());
            }
        }

        /**
         * Returns false if the amount fails the required check, the name is blank, or no purpose
         * is chosen; the amount check and the name's invalid flag are set on each call, but a
         * missing purpose shows no error.
         */
        private boolean validate() {
            name.setInvalid(name.getValue().isBlank());
            name.setErrorMessage(i18n("required").get());
            return MoneyFieldValidationSupport.validateRequired(amount,
                    i18n("required").get(), i18n("invalid").get(), i18n("invalid").get(), i18n("invalid").get())
                    && !name.isInvalid()
                    && purpose.getValue() != null;
        }

        /**
         * Builds the allocation with a trimmed name; it relies on validate having passed.
         */
        private BudgetSurplusAllocation value() {
            return new BudgetSurplusAllocation(key, purpose.getValue(), name.getValue().trim(),
                    amount.getValue());
        }
    }

    /**
     * Builds the read-only view once from the given snapshot; saved receives the updated snapshot
     * after an edit.
     */
    public BudgetSurplusPanel(BudgetSnapshot snapshot, BudgetService budgetService, Consumer<BudgetSnapshot> saved) {
        addClassName("budget-surplus-plan");
        add(new H3(i18n("title").get()), new Paragraph(i18n("copy").get()));
        // Sum of stored monthly amounts; an empty list gives zero.
        BigDecimal allocated = snapshot.preferences().allocations().stream()
                .map(BudgetSurplusAllocation::monthlyAmount).reduce(BigDecimal.ZERO, BigDecimal::add);
        for (BudgetSurplusAllocation allocation : snapshot.preferences().allocations()) {
            Span value = new Span(FormatUtil.formatCurrency(allocation.monthlyAmount(), snapshot.draft().currency()));
            value.addClassNames("budget-amount", "sensitive-data");
            Div row = new Div(new Span(allocation.name()), value);
            row.addClassName("budget-surplus-plan-row");
            add(row);
        }
        // For example, a surplus of 1000 with 1200 allocated gives -200, shown under the "over"
        // text as 200.
        BigDecimal unallocated = snapshot.summary().monthlySurplus().subtract(allocated);
        Paragraph result = new Paragraph(i18n(unallocated.signum() < 0 ? "over" : "remaining")
                .params(FormatUtil.formatCurrency(unallocated.abs(), snapshot.draft().currency())).get());
        result.addClassName("sensitive-data");
        add(result);
        Button edit = new Button(i18n("edit").get(), VaadinIcon.PENCIL.create(),
                event -> editor(snapshot, budgetService, saved));
        edit.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        // Since && binds tighter than ||, editing needs a non-demo, non-archived budget and either
        // existing allocations, or no unknown items together with a positive annual surplus.
        edit.setEnabled(!DemoAccess.isDemo()
                && !snapshot.archived()
                && (!snapshot.preferences().allocations().isEmpty() || snapshot.summary().unknownCount() == 0
                        && snapshot.summary().annualSurplus().signum() > 0));
        add(edit);
        if (snapshot.summary().unknownCount() > 0) {
            add(new Paragraph(i18n("incomplete").get()));
        }
    }

    /**
     * Builds fresh rows and signals each time it runs, so closing the dialog discards unsaved
     * edits.
     */
    private void editor(BudgetSnapshot snapshot, BudgetService budgetService, Consumer<BudgetSnapshot> saved) {
        Div rows = new Div();
        rows.addClassNames("budget-allocation-editor", "budget-split-rows");
        List<AllocationFields> fields = new ArrayList<>();
        // Holds an immutable copy of fields; it must be set after every add or remove, or
        // dependent signals keep the old list.
        ValueSignal<List<AllocationFields>> fieldsSignal = new ValueSignal<>(List.of());
        // Re-runs when the list changes or any row's amount changes; empty amounts are skipped, so
        // blank rows count as zero.
        Signal<BigDecimal> allocated = Signal.computed(() -> fieldsSignal.get().stream()
                .map(field -> observedValueSignal(field.amount).get()).filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add));
        // Three metrics: available, assigned and remaining.
        WorkbenchMetricStrip summary = new WorkbenchMetricStrip(3);
        Span monthlySurplus = new Span(FormatUtil.formatCurrency(
                snapshot.summary().monthlySurplus(), snapshot.draft().currency()));
        Span assignedValue = new Span();
        Span remainingValue = new Span();
        monthlySurplus.addClassName("sensitive-data");
        assignedValue.addClassName("sensitive-data");
        remainingValue.addClassName("sensitive-data");
        // Marks the remaining value when assignments exceed the surplus, e.g. 1100 assigned of
        // 1000.
        remainingValue.getElement().getClassList().bind("budget-split-over", allocated.map(
                value -> value.compareTo(snapshot.summary().monthlySurplus()) > 0));
        assignedValue.bindText(allocated.map(value -> FormatUtil.formatCurrency(value, snapshot.draft().currency())));
        remainingValue.bindText(allocated.map(value -> FormatUtil.formatCurrency(
                snapshot.summary().monthlySurplus().subtract(value), snapshot.draft().currency())));
        summary.addMetric(i18n("summary.available").get(), monthlySurplus, null);
        summary.addMetric(i18n("summary.assigned").get(), assignedValue, null);
        summary.addMetric(i18n("summary.remaining").get(), remainingValue, null);
        // With a surplus of 1000 and 250 assigned the bar shows 0.25; a zero or negative surplus
        // shows 0, and the division keeps 8 decimal places.
        ProgressBar progress = new ProgressBar();
        progress.getElement().setAttribute("aria-label", i18n("progress").get());
        progress.addClassName("sensitive-data");
        // Share of the monthly surplus already assigned, clamped to 0..1
        progress.getElement().bindProperty("value", allocated.map(value -> snapshot.summary().monthlySurplus().signum() <= 0
                ? 0.0 : Math.max(0.0, Math.min(1.0, value.divide(snapshot.summary().monthlySurplus(), 8, RoundingMode.HALF_UP).doubleValue()))),
                ignored -> {
                });
        // Shared by initial rows and the add button; null creates an empty row.
        Consumer<BudgetSurplusAllocation> addRow = allocation -> {
            if (fields.size() >= MAX_ALLOCATIONS) {
                return;
            }
            AllocationFields field = new AllocationFields(allocation, snapshot);
            Badge number = BadgeUtil.createBadge("", BadgeUtil.BadgeStyle.CONTRAST);
            number.addClassName("budget-split-number");
            Div row = new Div(number, field.content);
            row.addClassName("budget-split-row");
            // Removes the row from both the working list and the layout, then republishes so
            // totals and numbers update.
            Button remove = new Button(VaadinIcon.TRASH.create(), event -> {
                fields.remove(field);
                rows.remove(row);
                fieldsSignal.set(List.copyOf(fields));
            });
            remove.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_ERROR);
            remove.setAriaLabel(i18n("remove").get());
            remove.setTooltipText(i18n("remove").get());
            row.add(remove);
            // Shows the row's 1-based position in the latest list, so after removing row 1 the
            // former row 2 shows 1.
            number.bindText(fieldsSignal.map(values -> Integer.toString(values.indexOf(field) + 1)));
            fields.add(field);
            rows.add(row);
            // Publishing the new copy triggers recomputation of the totals and all row numbers.
            fieldsSignal.set(List.copyOf(fields));
        };
        snapshot.preferences().allocations().forEach(addRow);
        // Guarantees at least one row when nothing is stored.
        if (fields.isEmpty()) {
            addRow.accept(null);
        }
        Button add = new Button(i18n("add").get(), VaadinIcon.PLUS.create(), event -> addRow.accept(null));
        Div body = new Div(new WorkbenchMetricGroup(summary, progress), new Paragraph(i18n("copy").get()),
                rows, add);
        body.addClassName("budget-split-panel");
        // The non-short-circuit &= validates every row, so all invalid rows show errors, not just
        // the first.
        BudgetDialog dialog = new BudgetDialog(i18n("title").get(), body, () -> {
            boolean valid = true;
            for (AllocationFields field : fields) {
                valid &= field.validate();
            }
            return valid;
        }, () -> saved.accept(budgetService.updatePreferences(snapshot.id(), snapshot.version(),
                snapshot.preferences().withAllocations(fields.stream().map(AllocationFields::value).toList()))));
        dialog.useWideContent();
        dialog.open();
    }

    /**
     * Prefix prepended to every i18n key used here.
     */
    @Override public String getI18nPrefix() { return "budget.allocation."; }
}
