/*
 * Edits the split of one budget entry into child rows, each a BudgetItemFields prefilled from the
 * parent's direction, category and account with monthly frequency and no amount. A computed
 * preview runs BudgetSplitCalculator on the parent and child lines, and it is null while input is
 * incomplete. The metrics, progress bar, completion message, over-allocation warning and remainder
 * row all derive from that preview. Callers read entries, includeRemainder and remainderName, and
 * validate requires every child binder, the remainder binder and a non-null preview.
 */
package ch.horizon.ui.finance.view.budget;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.budget.BudgetEntry;
import ch.horizon.finance.dto.budget.BudgetPlanningLine;
import ch.horizon.finance.dto.budget.BudgetSplitResult;
import ch.horizon.finance.model.budget.BudgetFrequency;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.finance.service.budget.BudgetSplitCalculator;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.base.workbench.WorkbenchMetricGroup;
import ch.horizon.ui.base.workbench.WorkbenchMetricStrip;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.progressbar.ProgressBar;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Multi-row split allocation of a budget entry.
 * <p>
 * Every row receives the parent inflow/outflow direction.
 */
public final class BudgetSplitPanel extends VerticalLayout implements I18nSupport, ReactiveSupport {

    /**
     * Kept in the same order as the rendered rows, so a row's index + 1 is its badge number.
     */
    private final List<BudgetItemFields> children = new ArrayList<>();
    private final Div rows = new Div();
    /**
     * The plain list is not observable, so every add or remove bumps this counter. This makes the
     * preview, the badges and the remove buttons recompute.
     */
    private final ValueSignal<Integer> revision = new ValueSignal<>(0);

    private final Checkbox retainRemainder = new Checkbox();
    private final TextField remainderName = new TextField();
    private final Binder<BudgetEntry> remainderBinder = new Binder<>();
    /**
     * A no-op until observeValidation replaces it, after which rows appended later are registered
     * as well.
     */
    private Consumer<Binder<?>> validationObserver = binder -> {};

    private final Signal<BudgetSplitResult> preview;

    public BudgetSplitPanel(BudgetReferenceService references, BudgetEntry original, Currency reportingCurrency) {
        setPadding(false);
        setSpacing(false);
        setWidthFull();
        addClassName("budget-split-panel");
        rows.addClassName("budget-split-rows");

        retainRemainder.setValue(true);
        i18n("split.retain").bindProperty(retainRemainder, "label");
        remainderName.setMaxLength(255);
        remainderName.setWidthFull();
        remainderName.setValue(i18n("remainder").params(original.name()).get());
        i18n("name").bindProperty(remainderName, "label");
        remainderName.setRequiredIndicatorVisible(true);
        // The remainder name can be edited only while retain is checked.
        remainderName.bindEnabled(valueSignal(retainRemainder));

        preview = Signal.computed(() -> {
            revision.get();
            // Reading revision reruns the preview when rows change, and trackChanges is called on
            // each child inside the computation.
            children.forEach(BudgetItemFields::trackChanges);
            try {
                return BudgetSplitCalculator.preview(line(original), entries().stream().map(this::line).toList());
            } catch (IllegalArgumentException | NullPointerException expectedDuringInput) {
                return null;
            }
        });

        var metrics = new WorkbenchMetricStrip(3);
        var parentMetric = new Span();
        parentMetric.addClassName("sensitive-data");
        // Shown per month: the annualized parent amount divided by 12.
        parentMetric.bindText(Signal.computed(() -> monthly(original.frequency().annualize(original.amount()),
                reportingCurrency)));
        var assignedMetric = new Span();
        assignedMetric.addClassName("sensitive-data");
        // Allocated = parent annual − remainder + increase. For example, 12,000 per year with a
        // remainder of 3,000 and no increase gives 9,000, displayed as 750.00 per month.
        assignedMetric.bindText(Signal.computed(() -> preview.get() == null ? i18n("open").get()
                : monthly(original.frequency().annualize(original.amount())
                .subtract(preview.get().annualRemainder()).add(preview.get().annualIncrease()), reportingCurrency)));
        var remainingMetric = new Span();
        remainingMetric.addClassName("sensitive-data");
        // Flags over-allocation whenever the preview reports a positive increase.
        remainingMetric.getElement().getClassList().bind("budget-split-over",
                preview.map(result -> result != null && result.annualIncrease().signum() > 0));
        // Remaining = remainder − increase, which turns negative once the children exceed the
        // parent.
        remainingMetric.bindText(Signal.computed(() -> preview.get() == null ? i18n("open").get()
                : monthly(preview.get().annualRemainder().subtract(preview.get().annualIncrease()), reportingCurrency)));
        metrics.addMetric(i18n("split.original").get(), parentMetric, null);
        metrics.addMetric(i18n("split.allocated").get(), assignedMetric, null);
        metrics.addMetric(i18n("split.remaining").get(), remainingMetric, null);

        var progress = new ProgressBar();
        progress.addClassName("sensitive-data");
        progress.getElement().setAttribute("aria-label", i18n("split.progress").get());
        // Progress = (annual − remainder) / annual, capped at 1.0, so 12,000 with a remainder of
        // 3,000 gives 0.75. It is 0 while the preview is null and 1 for a zero parent amount,
        // which avoids dividing by zero. The change callback ignores client writes.
        progress.getElement().bindProperty("value", Signal.computed(() -> {
                var result = preview.get();
                var annual = original.frequency().annualize(original.amount());
                return result == null ? 0.0
                        : annual.signum() == 0 ? 1.0
                        : Math.min(1.0, annual.subtract(result.annualRemainder()).divide(annual, 8, RoundingMode.HALF_UP)
                                .doubleValue());
            }),
                v -> {
                });
        var dashboard = new WorkbenchMetricGroup(metrics, progress);

        var help = new Paragraph();
        i18n("split.compact.help").bindText(help);
        var validation = new Paragraph();
        i18n("split.complete").bindText(validation);
        validation.bindVisible(preview.map(result -> result == null));
        var warning = new Paragraph();
        warning.addClassNames("budget-split-over", "sensitive-data");
        warning.bindVisible(preview.map(result -> result != null && result.annualIncrease().signum() > 0));
        warning.bindText(Signal.computed(() -> preview.get() == null ? "" : i18n("split.monthlyIncrease")
                .params(monthly(preview.get().annualIncrease(), reportingCurrency)).get()));
        var addChild = new Button(VaadinIcon.PLUS.create());
        i18n("split.add").bindText(addChild);
        addChild.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        addChild.addClickListener(event -> append(references, original, reportingCurrency));

        var remainderRow = new Div(retainRemainder, remainderName);
        remainderRow.addClassName("budget-split-remainder");
        var consequence = new Paragraph();
        consequence.bindText(Signal.computed(() -> i18n(valueSignal(retainRemainder).get()
                ? "split.retained.help" : "split.omitted.help").get()));
        remainderRow.add(consequence);
        // Shown only when a positive remainder is left to retain or drop.
        remainderRow.bindVisible(preview.map(result -> result != null && result.annualRemainder().signum() > 0));
        // A name is required only if the remainder is retained, a preview exists and its remainder
        // is non-zero. peek reads without creating signal dependencies. The setter does nothing,
        // so this binder only validates and never writes into an entry.
        remainderBinder.forField(remainderName).withValidator(value -> !includeRemainder() || preview.peek() == null
                        || preview.peek().annualRemainder().signum() == 0 || value != null && !value.isBlank(),
                i18n("validation.name").get())
                .bind(BudgetEntry::name, (entry, value) -> {
                });
        var disposition = new Paragraph();
        i18n("split.commitHint").bindText(disposition);
        disposition.addClassName("budget-split-commit-hint");

        add(dashboard, help, rows, addChild, validation, warning, remainderRow, disposition);
        // Starts with one row; the remove button keeps at least one.
        append(references, original, reportingCurrency);
    }

    private void append(BudgetReferenceService references, BudgetEntry original, Currency reportingCurrency) {
        // Each new row gets a random UUID key and copies the parent's direction, category and
        // account ids.
        var fields = new BudgetItemFields(references, new BudgetEntry(UUID.randomUUID().toString(), original.key(),
                false, "", original.direction(), null, BudgetFrequency.MONTHLY, true, original.categoryId(),
                original.accountId(), null), reportingCurrency);
        children.add(fields);
        // Hands the new binder to the current observer so late rows also report validation.
        validationObserver.accept(fields.binder());
        var number = BadgeUtil.createBadge("", BadgeUtil.BadgeStyle.CONTRAST);
        // Reads revision so badges renumber after a row is removed.
        number.bindText(Signal.computed(() -> {
            revision.get();
            return String.valueOf(children.indexOf(fields) + 1);
        }));
        number.addClassName("budget-split-number");
        var remove = new Button(VaadinIcon.TRASH.create());
        remove.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON, ButtonVariant.LUMO_ERROR);
        remove.setAriaLabel(i18n("split.remove").get());
        remove.setTooltipText(i18n("split.remove").get());
        // Removing is disabled while only one row remains.
        remove.bindEnabled(Signal.computed(() -> {
            revision.get();
            return children.size() > 1;
        }));
        var row = new Div(number, fields, remove);
        row.addClassName("budget-split-row");
        remove.addClickListener(event -> {
            children.remove(fields);
            rows.remove(row);
            // Uses peek so the listener does not subscribe to the signal it writes; the bump
            // triggers recomputation.
            revision.set(revision.peek() + 1);
        });
        rows.add(row);
        revision.set(revision.peek() + 1);
    }

    private String monthly(BigDecimal annual, Currency currency) {
        // Read only as a dependency, so computed texts that call monthly re-render when the locale
        // changes.
        UIContext.localeSignal().get();
        // Annual amount divided by 12 and rounded half-up to cents, e.g. 1,000 becomes 83.33.
        return FormatUtil.formatCurrency(annual.divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP), currency);
    }

    public List<BudgetEntry> entries() {
        return children.stream().map(BudgetItemFields::entry).toList();
    }

    public boolean includeRemainder() {
        return valueSignal(retainRemainder).peek();
    }

    public String remainderName() {
        return valueSignal(remainderName).peek();
    }

    /**
     * Uses &= instead of short-circuiting so every child is validated and shows its errors. Even
     * when all binders pass, it returns false while the preview is null.
     */
    public boolean validate() {
        boolean valid = !children.isEmpty();
        for (var child : children) {
            valid &= child.validate();
        }
        valid &= remainderBinder.validate().isOk();
        return valid && preview.peek() != null;
    }

    /**
     * Replaces the observer and immediately feeds it the existing child binders plus the remainder
     * binder.
     */
    public void observeValidation(Consumer<Binder<?>> observer) {
        validationObserver = observer;
        children.forEach(child -> observer.accept(child.binder()));
        observer.accept(remainderBinder);
    }

    /**
     * Only key, direction, amount and frequency are passed to the calculator.
     */
    private BudgetPlanningLine line(BudgetEntry entry) {
        return new BudgetPlanningLine(entry.key(), entry.direction(), entry.amount(), entry.frequency());
    }

    @Override
    public String getI18nPrefix() {
        return "budget.";
    }
}
