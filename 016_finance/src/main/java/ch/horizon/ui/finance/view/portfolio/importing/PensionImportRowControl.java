/*
 * Shows one compared pension value: its date, provider and amount. It also keeps the user's
 * include choice and, for a conflict, a keep or replace decision, both in ValueSignals. Unchanged
 * rows start unselected and their checkbox is disabled. Changed rows start selected. A conflict
 * shows the previous amount and a decision box, while other rows show a status badge. take,
 * replace, ready and taking read the final outcome. take and replace use peek, while ready and
 * taking use get so reactive computations can depend on them.
 */
package ch.horizon.ui.finance.view.portfolio.importing;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.dto.portfolio.importing.PensionImportRow;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.BadgeUtil;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.util.UIContext;
import ch.horizon.ui.util.I18nSupport;

import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * Displays one compared pension value and holds the user's review decision for it.
 */
public final class PensionImportRowControl extends Div implements ReactiveSupport, I18nSupport {

    private final PensionImportRow row;
    private final ValueSignal<Boolean> selected;
    private final ValueSignal<String> decision = new ValueSignal<>(null);

    /**
     * Creates the review control for one comparison row.
     */
    public PensionImportRowControl(final PensionImportRow row, final PensionFileValue source, final Locale locale,
                                   final Function<String, String> text) {
        this.row = row;
        // Unchanged rows start unselected, so they are not imported by default.
        selected = new ValueSignal<>(!row.unchanged());
        addClassName("pension-import-review-row");
        var include = new Checkbox();
        include.setAriaLabel(text.apply("include") + ' ' + FormatUtil.formatDate(row.value().date(), locale));
        bindValueState(include, selected, selected::set);
        include.setEnabled(!row.unchanged());
        var date = new Span();
        date.bindText(Signal.computed(() -> FormatUtil.formatDate(row.value().date(), UIContext.localeSignal().get())));
        // This binding overrides the static label and rebuilds it when the locale changes.
        include.getElement().bindAttribute("aria-label", Signal.computed(() -> {
            UIContext.localeSignal().get();
            return i18n("include").get() + ' ' + FormatUtil.formatDate(row.value().date(), UIContext.localeSignal().get());
        }));
        var description = new Div(date, new Span(source.provider()));
        description.addClassName("pension-import-review-source");
        var amount = FormatUtil.createSensitiveAmount(row.value().amount(), Currency.CHF);
        amount.addClassName("pension-import-amount");
        var actions = new Div();
        actions.addClassName("pension-import-review-actions");
        if (row.conflict()) {
            addClassName("pension-import-review-conflict");
            var previous = FormatUtil.createSensitiveAmount(row.previousAmount(), Currency.CHF);
            var existingLabel = new Span();
            i18n("previous").bindText(existingLabel);
            var existing = new Div(existingLabel, previous);
            existing.addClassName("pension-import-existing");
            var choice = new ComboBox<String>(text.apply("decision"));
            i18n("decision").bindProperty(choice, "label");
            i18n("decision.choose").bindProperty(choice, "placeholder");
            choice.setItems(List.of("keep", "replace"));
            // Labels come from keys such as "decision.keep" and "decision.replace".
            choice.setItemLabelGenerator(value -> text.apply("decision." + value));
            choice.setWidthFull();
            bindValueState(choice, decision, decision::set);
            // The decision can only be changed while the row is selected.
            choice.bindEnabled(selected);
            actions.add(existing, choice);
        } else {
            // The badge starts empty and receives its text from the binding below.
            var status = BadgeUtil.createBadge("",
                    row.unchanged() ? BadgeUtil.BadgeStyle.DEFAULT : BadgeUtil.BadgeStyle.SUCCESS);
            i18n(row.unchanged() ? "status.same" : "status.new").bindText(status);
            actions.add(status);
        }
        add(include, description, amount, actions);
    }

    /** Returns the pension import translation namespace. */
    @Override
    public String getI18nPrefix() {
        return "pensionimport.";
    }

    /** Returns the compared row. */
    public PensionImportRow row() {
        return row;
    }

    /** Indicates whether this row should be imported after its explicit decision. */
    public boolean take() {
        // A selected conflict is imported only with "replace". For example, "keep" or no decision
        // gives false, so the existing value stays.
        return selected.peek() && !row.unchanged() && (!row.conflict() || "replace".equals(decision.peek()));
    }

    /** Indicates whether accepting the row replaces an existing value. */
    public boolean replace() {
        return take() && row.conflict();
    }

    /** Indicates whether a selected conflict has a decision. */
    public boolean ready() {
        // Unselected rows and rows without a conflict are always ready. A selected conflict needs
        // a decision, and "keep" also counts.
        return !selected.get() || !row.conflict() || decision.get() != null;
    }

    /** Same as take, but reads the signals reactively. */
    public boolean taking() {
        // Reading through get registers dependencies, so a computed signal can follow the rows
        // that will be imported.
        return selected.get() && !row.unchanged() && (!row.conflict() || "replace".equals(decision.get()));
    }
}
