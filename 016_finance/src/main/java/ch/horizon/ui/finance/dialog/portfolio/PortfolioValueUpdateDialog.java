/*
 * Modal dialog that records a portfolio's value at a chosen valuation date. All constructors lead
 * to one private constructor, which stores the baseline values and calls configure to build the
 * date and amount fields, an optional setup-progress line, an optional previous-value panel and
 * the footer buttons. Field changes and validation-status changes run updateFeedback, which keeps
 * the editor's dirty flag current. After the first save attempt, updateFeedback also validates
 * both fields and fills the summary. save writes through the overridable persistValuation, then
 * closes the dialog and runs the callback, while a locale change re-runs translateEditor.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.portfolio.PortfolioSnapshotService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.form.DateFieldValidationSupport;
import ch.horizon.ui.base.form.MoneyFieldValidationSupport;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.ValidationStatusChangeListener;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.signals.local.ValueSignal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;

/**
 * The dialog stays open on every failed save, so the user can retry.
 */
public class PortfolioValueUpdateDialog extends GuardedWorkbenchDialog implements ReactiveSupport {

    private static final Logger LOG = LoggerFactory.getLogger(PortfolioValueUpdateDialog.class);

    private final Portfolio portfolio;
    private final PortfolioSnapshotService snapshotService;
    private final Runnable savedCallback;
    private final Clock clock;

    final DatePicker valuationDate = new DatePicker();
    final BigDecimalField amount = new BigDecimalField();
    final Button saveButton = new Button();
    private final Button cancel = new Button();
    private final Paragraph copy = new Paragraph();
    private final Span context = new Span();
    private final WorkbenchValidationSummary validationSummary = new WorkbenchValidationSummary();
    /**
     * Stays false until the first click on save, and the shown code never resets it. While it is
     * false, updateFeedback only tracks dirty state, so no field errors appear before the user
     * tries to save.
     */
    private final ValueSignal<Boolean> validationRequested = new ValueSignal<>(false);
    /**
     * Baseline amount for the dirty check and the value shown in the previous-value panel. Null
     * means there is no current value yet.
     */
    private final BigDecimal initialAmount;
    /**
     * Date the picker starts with, which is today or the date given to the protected constructor.
     * It is the baseline for detecting a date change.
     */
    private final LocalDate initialDate;
    private final String editorTitleKey;
    /**
     * Re-entrance guard. Validating in updateFeedback changes field error state, and that fires
     * the validation-status listeners, which call updateFeedback again. Nested calls return false
     * at once.
     */
    private boolean updatingFeedback;
    /**
     * Date of the existing value, shown in the previous-value panel. It may be null.
     */
    private final LocalDate initialValuationDate;
    private final Span progress = new Span();
    /**
     * Non-null only when the previous-value panel was built. translateEditor rebuilds that panel
     * in place.
     */
    private Div previousContext;

    public PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, PortfolioSnapshotService snapshotService, Runnable savedCallback, Clock clock) {
        this(portfolio, currentValue, null, snapshotService, savedCallback, clock, false);
    }

    public PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, LocalDate currentValueDate, PortfolioSnapshotService snapshotService,
            Runnable savedCallback, Clock clock) {
        this(portfolio, currentValue, currentValueDate, snapshotService, savedCallback, clock, false);
    }

    public PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, PortfolioSnapshotService snapshotService, Runnable savedCallback, Clock clock,
            boolean guidedSetup) {
        this(portfolio, currentValue, null, snapshotService, savedCallback, clock, guidedSetup);
    }

    public PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, LocalDate currentValueDate, PortfolioSnapshotService snapshotService,
            Runnable savedCallback, Clock clock, boolean guidedSetup) {
        // Public path: the picker starts at today according to the clock, and the title key is
        // title.create when no current value exists. The previous-value panel is enabled, but
        // configure adds it only when currentValue is non-null.
        this(portfolio, currentValue, currentValueDate, snapshotService, savedCallback, clock, guidedSetup, new VerticalLayout(),
                LocalDate.now(clock), currentValue == null ? "title.create" : "title", true);
    }

    /**
     * Subclass path: the previous-value panel is never shown, because showPreviousContext is
     * false. The picker starts at the given date, or at today when that date is null.
     */
    protected PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, LocalDate valuationDate, PortfolioSnapshotService snapshotService,
            Runnable savedCallback, Clock clock, String titleKey) {
        this(portfolio, currentValue, null, snapshotService, savedCallback, clock, false, new VerticalLayout(),
                valuationDate != null ? valuationDate : LocalDate.now(clock), titleKey, false);
    }

    private PortfolioValueUpdateDialog(Portfolio portfolio, BigDecimal currentValue, LocalDate currentValueDate,
            PortfolioSnapshotService snapshotService, Runnable savedCallback, Clock clock, boolean guidedSetup,
            VerticalLayout content, LocalDate initialValuationDate, String editorTitleKey, boolean showPreviousContext) {
        super(content);
        setModality(ModalityMode.STRICT);
        this.portfolio = portfolio;
        this.snapshotService = snapshotService;
        // A null callback becomes a no-op, so save can call run without a null check.
        this.savedCallback = savedCallback != null ? savedCallback : () -> {
            // No callback given: nothing to do after saving.
        };
        this.clock = clock;
        this.initialAmount = currentValue;
        this.initialValuationDate = currentValueDate;
        this.initialDate = initialValuationDate;
        this.editorTitleKey = editorTitleKey;

        // The previous date is passed on only when the panel is shown.
        configure(currentValue, showPreviousContext ? currentValueDate : null, guidedSetup, content, showPreviousContext);
    }

    private void configure(BigDecimal currentValue, LocalDate currentValueDate, boolean guidedSetup, VerticalLayout content,
            boolean showPreviousContext) {
        context.setText(portfolio.getLabel());
        context.addClassName("ref-portfolio-value-update-dialog-context");
        copy.addClassName("finance-workbench-section-copy");
        copy.addClassName("ref-portfolio-value-update-dialog-copy");
        if (guidedSetup) {
            progress.setText(i18n("setup.step.value").prefix("portfolio.view.").get());
            progress.addClassName("portfolio-customer-dialog-setup-progress");
        }

        valuationDate.setLabel(i18n("date").get());
        LocalDate today = LocalDate.now(clock);
        // Today is computed once here, at construction. updateFeedback validates against a fresh
        // LocalDate.now(clock) on each call.
        valuationDate.setMax(today);
        valuationDate.setValue(initialDate);
        valuationDate.setWidthFull();
        valuationDate.setRequiredIndicatorVisible(true);
        // With manual validation the picker does not mark itself invalid. Errors are set only by
        // the support classes called from updateFeedback and translateEditor.
        valuationDate.setManualValidation(true);

        amount.setLabel(i18n("amount").get());
        amount.setSuffixComponent(portfolio.getCurrency() != null ? new Span(portfolio.getCurrency().name()) : null);
        amount.setValue(currentValue);
        amount.setWidthFull();
        amount.setRequiredIndicatorVisible(true);
        amount.setManualValidation(true);
        // Without a currency the amount cannot be entered and save starts disabled. save also
        // checks the currency again.
        amount.setEnabled(portfolio.getCurrency() != null);
        if (portfolio.getCurrency() == null) {
            amount.setHelperText(i18n("currency.missing").get());
            saveButton.setEnabled(false);
        }

        content.addClassNames("flow-workbench", "workbench-dialog__content", "portfolio-value-update-dialog");
        content.setPadding(false);
        content.setSpacing(false);
        content.setWidthFull();
        content.addClassName("ref-portfolio-value-update-dialog-content");
        content.add(createRequiredFieldsContext(context));
        if (guidedSetup) {
            content.add(progress);
        }
        content.add(copy, validationSummary);
        if (currentValue != null && showPreviousContext) {
            Component previousValue = previousValue(currentValue, currentValueDate);
            // The cast holds because previousValue builds and returns a Div.
            previousContext = (Div) previousValue;
            content.add(previousContext);
        }

        FormLayout form = new FormLayout(valuationDate, amount);
        form.addClassName("flow-entity-workbench-form");
        // A single responsive step from width 0 keeps one column at every width.
        form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        form.setWidthFull();
        content.add(form);

        configureEditorActions(cancel, saveButton);
        cancel.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> close());
        saveButton.setText(i18n("save").prefix("global.button.").get());
        saveButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> save());
        // Each click disables the button. save re-enables it on each failure path, except when
        // validation fails on a portfolio with no currency, where it stays disabled.
        saveButton.setDisableOnClick(true);

        getFooter().add(cancel, saveButton);

        // Both value changes and validation-status changes refresh feedback, so the dirty flag and
        // errors follow typing.
        dependsOn(valuationDate, ignored -> updateFeedback());
        dependsOn(amount, ignored -> updateFeedback());
        valuationDate.addValidationStatusChangeListener(
                (ValidationStatusChangeListener<LocalDate> & Serializable) event -> updateFeedback());
        amount.addValidationStatusChangeListener(
                (ValidationStatusChangeListener<BigDecimal> & Serializable) event -> updateFeedback());

        translateEditor();
    }

    /**
     * Builds a detached panel showing the previous amount, formatted with the portfolio currency
     * when one is set and with the default formatting otherwise. A date line is added only when a
     * date is known.
     */
    private Component previousValue(BigDecimal previousValue, LocalDate previousValuationDate) {
        Div element = new Div();
        element.addClassName("portfolio-value-update-previous");
        Icon clockIcon = VaadinIcon.CLOCK.create();
        clockIcon.addClassName("portfolio-value-update-previous-icon");
        // The icon is decorative, so it is hidden from assistive technology.
        clockIcon.getElement().setAttribute("aria-hidden", "true");

        Div text = new Div();
        text.addClassName("portfolio-value-update-previous-content");
        Span label = new Span(i18n("previous.title").get());
        label.addClassName("portfolio-value-update-previous-label");
        Span value = new Span(portfolio.getCurrency() != null
                ? FormatUtil.formatCurrency(previousValue, portfolio.getCurrency())
                : FormatUtil.formatCurrency(previousValue));
        value.addClassNames("portfolio-value-update-previous-value", "sensitive-data");
        text.add(label, value);

        if (previousValuationDate != null) {
            Span date = new Span(i18n("previous.date").params(FormatUtil.formatDate(previousValuationDate, getLocale())).get());
            date.addClassName("portfolio-value-update-previous-date");
            text.add(date);
        }

        element.add(clockIcon, text);
        return element;
    }

    /**
     * Amounts are compared with compareTo, so differing scales are not a change; for example, 100
     * against 100.00 gives 0 and counts as unchanged. Null against a value counts as changed. Bad
     * text in the amount field, or a date the picker's default validator rejects, also counts as
     * unsaved, since such input may not show up as a value change.
     */
    protected boolean hasUnsavedChanges() {
        boolean amountChanged = initialAmount == null
                ? amount.getValue() != null
                : amount.getValue() == null || initialAmount.compareTo(amount.getValue()) != 0;
        return amountChanged
                || !Objects.equals(initialDate, valuationDate.getValue())
                || MoneyFieldValidationSupport.hasBadInput(amount)
                || valuationDate.getDefaultValidator().apply(valuationDate.getValue(), new ValueContext(valuationDate)).isError();
    }

    @Override
    protected void onLocaleChanged() {
        super.onLocaleChanged();
        // Translation runs only when both clock and portfolio are set. Otherwise only the base
        // class handles the locale change.
        if (clock != null && portfolio != null) {
            translateEditor();
        }
    }

    /**
     * Re-applies every translated text, along with the validation messages for the date and amount
     * fields.
     */
    private void translateEditor() {
        setHeaderTitle(i18n(editorTitleKey).get());
        copy.setText(i18n("editor.copy").get());
        progress.setText(i18n("setup.step.value").prefix("portfolio.view.").get());
        // The panel is rebuilt in the new language and its children are moved into the existing
        // Div, so the panel keeps its position in the layout.
        if (previousContext != null) {
            Component translated = previousValue(initialAmount, initialValuationDate);
            previousContext.removeAll();
            translated.getChildren().toList().forEach(previousContext::add);
        }
        valuationDate.setLabel(i18n("date").get());
        amount.setLabel(i18n("amount").get());
        DateFieldValidationSupport.translate(valuationDate, i18n("date.required").get(), i18n("date.bad-input").get());
        amount.setI18n(new BigDecimalField.BigDecimalFieldI18n()
                .setBadInputErrorMessage(i18n("form.number.invalid").prefix("global.").get()));
        cancel.setText(i18n("cancel").prefix("global.button.").get());
        saveButton.setText(i18n("save").prefix("global.button.").get());
        if (portfolio.getCurrency() == null) {
            amount.setHelperText(i18n("currency.missing").get());
        }
        // Re-runs feedback so that any shown errors and the summary switch to the new language.
        updateFeedback();
    }

    /**
     * Returns false on a nested call and true while validation has not been requested. Otherwise
     * it returns whether both fields passed. The dirty flag is updated before the validation check
     * in every non-nested call.
     */
    private boolean updateFeedback() {
        if (updatingFeedback) {
            return false;
        }
        updatingFeedback = true;
        try {
            setEditorDirty(hasUnsavedChanges());
            if (!validationRequested.peek()) {
                return true;
            }
            boolean valid = DateFieldValidationSupport.validateRequired(
                    valuationDate, LocalDate.now(clock), i18n("date.required").get(), i18n("date.bad-input").get(), i18n("date.invalid").get());
            // Money validation sits before the && so it always runs, even when the date already
            // failed. That way both fields show their errors together.
            valid = MoneyFieldValidationSupport.validateRequired(
                            amount, i18n("amount.required").get(), i18n("form.number.invalid").prefix("global.").get(),
                            i18n("amount.negative").get(), i18n("amount.precision").get())
                    && valid;
            // Lists the two fields in the summary. Choosing an entry focuses the matching field.
            validationSummary.showFields(i18n("form.validation-summary.reference").prefix("global.").get(),
                    List.of(valuationDate, amount),
                    field -> {
                        if (field == valuationDate) {
                            valuationDate.focus();
                        } else {
                            amount.focus();
                        }
                    });
            return valid;
        } finally {
            updatingFeedback = false;
        }
    }

    /**
     * The first save switches on validation for good, so later edits re-validate live.
     */
    private void save() {
        validationRequested.set(true);
        if (!updateFeedback()) {
            // Any false result is treated as invalid, including a nested call. The button comes
            // back only when a currency exists.
            saveButton.setEnabled(portfolio.getCurrency() != null);
            return;
        }
        if (portfolio.getCurrency() == null) {
            showNotification(i18n("currency.missing").get(), NotificationVariant.LUMO_ERROR);
            return;
        }
        try {
            persistValuation(valuationDate.getValue(), amount.getValue());
        } catch (OptimisticLockingFailureException e) {
            saveButton.setEnabled(true);
            showNotification(i18n("optimistic_lock").prefix("error.global.").get(), NotificationVariant.LUMO_ERROR);
            return;
        } catch (RuntimeException e) {
            // DemoAccess gets the first look at the exception. If that call returns, the failure
            // is logged as an issue candidate and a generic error is shown.
            DemoAccess.rethrowIfDenied(e);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VALUE_UPDATE_FAILED)
                    .logError(LOG, "Portfolio value update failed", e);
            saveButton.setEnabled(true);
            showNotification(i18n("save.error").get(), NotificationVariant.LUMO_ERROR);
            return;
        }
        showNotification(i18n("saved").get(), NotificationVariant.LUMO_SUCCESS);
        // Closes without the unsaved-changes confirmation, since the values were just saved. The
        // callback runs after the dialog has closed.
        closeWithoutConfirmation();
        savedCallback.run();
    }

    /**
     * Override point for subclasses. By default it records the value for the portfolio's id at the
     * given date.
     */
    protected void persistValuation(LocalDate valuationDate, BigDecimal value) {
        snapshotService.recordCurrentValue(portfolio.getId(), valuationDate, value);
    }

    /**
     * Prefix for this dialog's message keys. Calls that chain prefix(...) use another one, such as
     * global.button. for the save and cancel labels.
     */
    @Override
    public String getI18nPrefix() {
        return "portfolio.value.";
    }
}
