/*
 * Offers every account suggestion as a checkbox and sends the ticked ones to the reference
 * service. Suggestions found in `present` stay visible but are disabled and relabelled. Apply
 * passes a copy of the selection to `applyAccountSuggestions`, then closes the dialog and runs the
 * `applied` callback. Any failure keeps the dialog open and shows a message in the validation
 * summary. The `completed` flag blocks a second apply and clears the unsaved-changes state.
 */
package ch.horizon.ui.finance.dialog.budget;

import ch.horizon.core.data.base.exception.DemoWriteDeniedException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.budget.BudgetAccountSuggestion;
import ch.horizon.finance.service.budget.BudgetReferenceService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.CheckboxGroup;
import com.vaadin.flow.component.checkbox.CheckboxGroupVariant;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalComputation;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.springframework.dao.ConcurrencyFailureException;

/// Optional account proposals.
///
/// Proposals that are already present are shown but cannot be selected.
public final class BudgetAccountSuggestionsDialog extends GuardedWorkbenchDialog {

    /**
     * Holds every `BudgetAccountSuggestion` value, and its current value is exactly what Apply
     * sends.
     */
    private final CheckboxGroup<BudgetAccountSuggestion> choices = new CheckboxGroup<>();
    /**
     * Becomes true only after the service call succeeds.
     */
    private boolean completed;

    public BudgetAccountSuggestionsDialog(BudgetReferenceService references,
                                          Set<BudgetAccountSuggestion> present,
                                          Runnable applied) {
        this(references, present, applied, new VerticalLayout());
    }

    /**
     * Takes the layout as a parameter so the same instance can go to `super(content)` and still be
     * filled below.
     */
    private BudgetAccountSuggestionsDialog(BudgetReferenceService references,
                                           Set<BudgetAccountSuggestion> present,
                                           Runnable applied,
                                           VerticalLayout content) {
        super(content);
        setModality(ModalityMode.STRICT);
        i18n("suggestions.title").bindProperty(this, "headerTitle");
        content.setPadding(false);
        content.setWidthFull();

        Paragraph help = new Paragraph();
        i18n("suggestions.help").bindText(help);
        choices.setWidthFull();
        choices.addThemeVariants(CheckboxGroupVariant.LUMO_VERTICAL);
        i18n("suggestions.selection").bindProperty(choices, "label");
        i18n("suggestions.selection").bindProperty(choices, "accessibleName");
        choices.setItems(Arrays.asList(BudgetAccountSuggestion.values()));
        // Locale is read on each call, so an existing item shows the `suggestions.exists` text
        // with its own label as the parameter.
        choices.setItemLabelGenerator((ItemLabelGenerator<BudgetAccountSuggestion> & Serializable) item -> present.contains(item)
                ? i18n("suggestions.exists").params(item.label(getLocale())).get()
                : item.label(getLocale()));
        // Already-present suggestions are disabled so they cannot be requested twice.
        choices.setItemEnabledProvider((SerializablePredicate<BudgetAccountSuggestion> & Serializable) item ->
                !present.contains(item));
        Paragraph allPresent = new Paragraph();
        i18n("suggestions.allPresent").bindText(allPresent);
        // `present` is a set of enum values, so a size equal to the enum's length means every
        // suggestion already exists.
        allPresent.setVisible(present.size() == BudgetAccountSuggestion.values().length);

        WorkbenchValidationSummary errors = new WorkbenchValidationSummary();
        content.add(help, errors, choices, allPresent);

        Button cancel = new Button();
        // Uses an explicit `budget.` prefix for the shared cancel text.
        i18n("cancel").prefix("budget.").bindText(cancel);
        cancel.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        Button apply = new Button();
        i18n("suggestions.apply").bindText(apply);
        // The computed signal reads the group's value signal, so Apply is re-evaluated on each
        // selection change and stays disabled while nothing is ticked.
        apply.bindEnabled(Signal.computed((SignalComputation<Boolean> & Serializable) () -> !valueSignal(choices).get().isEmpty() && !DemoAccess.isDemo()));
        apply.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Ignores clicks that arrive after a successful apply.
            if (completed) {
                return;
            }
            errors.clear();
            try {
                // `Set.copyOf` hands the service an immutable snapshot rather than the component's
                // live value.
                references.applyAccountSuggestions(Set.copyOf(choices.getValue()), getLocale());
                // The flag is set before closing, so `hasUnsavedChanges` already reports false
                // when the dialog closes; the callback runs only after that.
                completed = true;
                closeWithoutConfirmation();
                applied.run();
            } catch (DemoWriteDeniedException _) {
                showError(errors, "demo", "budget.");
            } catch (ConcurrencyFailureException _) {
                showError(errors, "conflict", "budget.");
            } catch (IllegalArgumentException _) {
                showError(errors, "validation.suggestions", getI18nPrefix());
            }
        });
        configureEditorActions(cancel, apply);
        getFooter().add(cancel, apply);
    }

    /**
     * Fills the summary with the global header, no field entries and the single message, and
     * passes an empty component callback.
     */
    private void showError(WorkbenchValidationSummary errors, String key, String prefix) {
        errors.showFields(i18n("form.validation-summary.reference").prefix("global.").get(), List.of(),
                List.of(i18n(key).prefix(prefix).get()), component -> {
                });
    }

    /**
     * Any ticked box counts as unsaved until an apply succeeds.
     */
    @Override
    protected boolean hasUnsavedChanges() {
        return !completed && !choices.getValue().isEmpty();
    }

    @Override
    public String getI18nPrefix() {
        return "budget.account.";
    }
}
