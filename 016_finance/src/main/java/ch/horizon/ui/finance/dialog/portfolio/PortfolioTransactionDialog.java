/*
 * Builds a strictly modal editor for one portfolio cashflow transaction with date, amount and type
 * fields, and either saves it through the service or deletes it through the supplied callback.
 * Field value changes and date or amount validation status changes all route through feedback().
 * feedback() always recomputes the dirty flag, but only validates fields and fills the summary
 * once a save click has set validationRequested. save() turns that validation on, then
 * perform(false) writes using the version captured at construction, while perform(true) runs after
 * the delete confirmation. On success the dialog closes and then runs the changed callback; on
 * failure it stays open and shows a notification.
 */
package ch.horizon.ui.finance.dialog.portfolio;

import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.finance.service.portfolio.PortfolioTransactionService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.form.DateFieldValidationSupport;
import ch.horizon.ui.base.form.MoneyFieldValidationSupport;
import ch.horizon.ui.base.form.ReactiveSupport;
import ch.horizon.ui.base.workbench.WorkbenchValidationSummary;
import ch.horizon.ui.finance.util.LocalizedEnumOptions;

import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.notification.NotificationVariant;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.data.binder.ValueContext;
import com.vaadin.flow.signals.local.ValueSignal;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.OptimisticLockingFailureException;

/**
 * CRUD dialog for portfolio cashflow transactions.
 */
public final class PortfolioTransactionDialog extends GuardedWorkbenchDialog implements ReactiveSupport {
    private static final Logger LOG = LoggerFactory.getLogger(PortfolioTransactionDialog.class);
    private final Portfolio portfolio;
    private final PortfolioTransaction record;
    private final PortfolioTransactionService service;
    private final Runnable changed;
    private final Runnable deleteAction;
    private final Clock clock;
    /**
     * Read once at construction and passed unchanged to every saveTransaction call; an
     * OptimisticLockingFailureException from that call is handled in perform().
     */
    private final int recordVersion;
    /**
     * Baseline for hasUnsavedChanges. A transaction without a date starts at today's date taken
     * from the injected clock.
     */
    private final LocalDate initialDate;
    /**
     * Baseline type: a record without an id always starts as INFLOW, whatever its stored type is;
     * an existing record keeps its own type.
     */
    private final TransactionType initialType;
    /**
     * Package-private, unlike the other fields, so code in the same package can reach the three
     * input fields directly.
     */
    final DatePicker date = new DatePicker();
    final BigDecimalField amount = new BigDecimalField();
    final ComboBox<TransactionType> type = new ComboBox<>();
    private final WorkbenchValidationSummary summary = new WorkbenchValidationSummary();
    private final Paragraph copy = new Paragraph();
    private final Button cancel = new Button();
    private final Button save = new Button();
    private final Button delete = new Button();
    /**
     * Starts false so a freshly opened dialog shows no errors. The first save click sets it to
     * true, and nothing here resets it, so from then on every change is validated.
     */
    private final ValueSignal<Boolean> validationRequested = new ValueSignal<>(Boolean.FALSE);
    /**
     * Reentrancy guard: feedback() changes invalid states and error messages, which can fire the
     * validation status listeners that call feedback() again.
     */
    private boolean updating;
    public PortfolioTransactionDialog(Portfolio parent, PortfolioTransaction transaction, PortfolioTransactionService service,
            Runnable changed, Runnable deleteAction, Clock clock) {
        this(parent, transaction, service, changed, deleteAction, clock, new VerticalLayout());
    }

    private PortfolioTransactionDialog(Portfolio parent, PortfolioTransaction transaction, PortfolioTransactionService service, Runnable changed, Runnable deleteAction,
            Clock clock, VerticalLayout content) {
        super(content);
        this.portfolio = parent; this.record = transaction; this.recordVersion = transaction.getVersion(); this.service = service; this.changed = changed; this.deleteAction = deleteAction; this.clock = clock;
        this.initialDate = transaction.getTransactionDate() != null ? transaction.getTransactionDate() : LocalDate.now(clock);
        this.initialType = transaction.getId() == null ? TransactionType.INFLOW : transaction.getType();
        setModality(ModalityMode.STRICT);
        // Caps the picker at today, so dates in the future cannot be chosen. With manual
        // validation, the invalid state and the messages are set only by feedback().
        date.setValue(initialDate); date.setMax(LocalDate.now(clock)); date.setManualValidation(true);
        // Without a portfolio currency there is no suffix and the amount field is disabled; save
        // is disabled the same way further down.
        amount.setValue(transaction.getAmount()); amount.setManualValidation(true); amount.setSuffixComponent(parent.getCurrency() == null ? null : new Span(parent.getCurrency().name()));
        amount.setEnabled(parent.getCurrency() != null);
        type.setItemLabelGenerator(value -> i18n(value.name().toLowerCase()).prefix("transactiontype.").get()); type.setItems(TransactionType.values()); type.setValue(initialType);
        date.setRequiredIndicatorVisible(true); amount.setRequiredIndicatorVisible(true); type.setRequiredIndicatorVisible(true);
        var form = new FormLayout(date, amount, type); form.addClassName("flow-entity-workbench-form"); form.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1)); form.setWidthFull();
        content.setPadding(false); content.setSpacing(false); content.setWidthFull(); content.addClassName("ref-portfolio-transaction-dialog-content"); content.addClassNames("flow-workbench", "workbench-dialog__content");
        content.add(createRequiredFieldsContext(new Span(parent.getLabel())), copy, summary, form);
        configureEditorActions(cancel, save);
        cancel.addClickListener(event -> close());
        save.setEnabled(parent.getCurrency() != null);
        // setDisableOnClick disables the button on every click, so each failing path in save() and
        // perform() must enable it again.
        save.setDisableOnClick(true); save.addClickListener(event -> save());
        delete.addClassName("portfolio-transaction-delete"); delete.setIcon(VaadinIcon.TRASH.create()); delete.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ERROR); delete.addClassName("ref-portfolio-transaction-dialog-delete");
        // Delete is shown only for a persisted record, which has an id.
        delete.setVisible(record.getId() != null);
        // Deleting needs a second confirmation; only its accept action reaches perform(true).
        delete.addClickListener(event -> new ConfirmDialog(i18n("dialog.confirm.delete.title").prefix("global.").get(), i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
                i18n("button.delete").prefix("global.").get(), i18n("button.cancel").prefix("global.").get(), () -> perform(true)).withBalancedChrome(true).open());
        getFooter().add(delete, cancel, save);
        // Any change to one of the three fields re-runs feedback(), so the dirty state stays
        // current while the user edits.
        dependsOn(date, ignored -> feedback()); dependsOn(amount, ignored -> feedback()); dependsOn(type, ignored -> feedback());
        date.addValidationStatusChangeListener(event -> feedback()); amount.addValidationStatusChangeListener(event -> feedback());
        // translate() ends by calling feedback(), so the initial dirty state is computed once
        // construction is done.
        translate();
    }

    @Override public String getI18nPrefix() { return "portfoliotransaction.dialog."; }

    /**
     * Amounts are compared with compareTo, so a stored 10.00 and an entered 10 count as unchanged.
     * Unparsable amount text, or a date rejected by the picker's default validator, counts as
     * unsaved, so such input is not dropped without a prompt.
     */
    @Override protected boolean hasUnsavedChanges() {
        return !Objects.equals(initialDate, date.getValue()) || !Objects.equals(initialType, type.getValue()) || (record.getAmount() == null ? amount.getValue() != null
                : amount.getValue() == null || record.getAmount().compareTo(amount.getValue()) != 0) || MoneyFieldValidationSupport.hasBadInput(amount)
                || date.getDefaultValidator().apply(date.getValue(), new ValueContext(date)).isError();
    }
    /**
     * clock is still null if a locale change arrives before this constructor has assigned its
     * fields; translate() needs those fields, so it is skipped then.
     */
    @Override protected void onLocaleChanged() { super.onLocaleChanged(); if (clock != null) translate(); }
    private void translate() { setHeaderTitle(i18n(record.getId() == null ? "title.create" : "title.edit").get()); copy.setText(i18n("copy").get());
        date.setLabel(i18n("transactionDate").prefix("portfoliotransaction.form.").get()); amount.setLabel(i18n("amount").prefix("portfoliotransaction.form.").get());
        amount.setHelperText(portfolio.getCurrency() == null ? i18n("currency.missing").prefix("portfolio.view.").get() : i18n("amount.helper").get()); type.setLabel(i18n("type").prefix("portfoliotransaction.form.").get());
        // Orders the type options by their localized label, so the order follows the current
        // locale.
        LocalizedEnumOptions.sort(type, TransactionType.values(), value -> i18n(value.name().toLowerCase()).prefix("transactiontype.").get());
        DateFieldValidationSupport.translate(date, i18n("date.required").get(), i18n("date.bad-input").get());
        amount.setI18n(new BigDecimalField.BigDecimalFieldI18n().setBadInputErrorMessage(i18n("form.number.invalid").prefix("global.").get())); cancel.setText(i18n("button.cancel").prefix("global.").get()); save.setText(i18n("button.save").prefix("global.").get()); delete.setText(i18n("button.delete").prefix("global.").get()); feedback(); }
    /**
     * Returns false when re-entered and true while validation is not yet requested. Otherwise it
     * returns whether date, amount and type are all valid.
     */
    private boolean feedback() {
        if (updating) return false;
        updating = true;
        try {
            setEditorDirty(hasUnsavedChanges());
            if (!validationRequested.peek()) return true;
            var validDate = DateFieldValidationSupport.validateRequired(date, LocalDate.now(clock), i18n("date.required").get(), i18n("date.bad-input").get(), i18n("date.future").get());
            var validAmount = MoneyFieldValidationSupport.validateRequired(amount, i18n("amount.required").get(), i18n("form.number.invalid").prefix("global.").get(), i18n("amount.positive").get(), i18n("amount.precision").get());
            // Even when validateRequired accepts the amount, zero (for example 0.00) is still
            // marked invalid with the amount.positive message.
            if (validAmount && amount.getValue().signum() == 0) { amount.setInvalid(true); amount.setErrorMessage(i18n("amount.positive").get()); validAmount = false; }
            // The type message is always set, but it is shown only when no type is selected.
            type.setInvalid(type.getValue() == null); type.setErrorMessage(i18n("type.required").get());
            // Lists the three fields in the summary; choosing an entry moves focus to that field.
            summary.showFields(i18n("form.validation-summary.reference").prefix("global.").get(), List.of(date, amount, type), field -> {
                if (field == date) { date.focus(); } else if (field == amount) { amount.focus(); } else { type.focus(); } });
            return validDate && validAmount && !type.isInvalid();
        } finally { updating = false; }
    }
    /**
     * Requests validation before checking it. On failure, save is enabled again only if the
     * portfolio has a currency, since the click has already disabled it.
     */
    private void save() { validationRequested.set(true); if (!feedback() || portfolio.getCurrency() == null) { save.setEnabled(portfolio.getCurrency() != null); return; } perform(false); }
    /**
     * Deletion runs the caller's deleteAction. A save passes record.getId(), which is null for a
     * record shown with the create title, along with the version read at open.
     */
    private void perform(boolean deleting) {
        try {
            if (deleting) {
                deleteAction.run();
            } else {
                service.saveTransaction(record.getId(), portfolio.getId(), recordVersion, date.getValue(), amount.getValue(), type.getValue());
            }
        } catch (OptimisticLockingFailureException exception) {
            // On a version conflict the dialog stays open, keeping the user's input, and save
            // becomes clickable again.
            save.setEnabled(true); showNotification(i18n("optimistic_lock").prefix("error.global.").get(), NotificationVariant.LUMO_ERROR); return;
        } catch (RuntimeException exception) {
            // Before logging, the exception is first handed to DemoAccess.rethrowIfDenied; only
            // after that is the failure logged and reported.
            DemoAccess.rethrowIfDenied(exception);
            StructuredLogEvent.issueCandidate(IssueCandidateEventCode.PORTFOLIO_VIEW_OPERATION_FAILED).logError(LOG, "Portfolio cashflow operation failed", exception);
            save.setEnabled(portfolio.getCurrency() != null); showNotification(i18n("notification.save.error").prefix("global.").get(), NotificationVariant.LUMO_ERROR); return;
        }
        // Closes without the unsaved-changes check, since the edit has just been stored. The
        // changed callback runs only after a successful operation.
        closeWithoutConfirmation();
        changed.run(); }
}
