/*
 * Builds and opens the Vaadin create/edit and delete-confirm dialogs for three cashflow kinds:
 * employment incomes, recurring streams and financial goals. A Handler holds the label resolvers,
 * the save and delete callbacks and the completions. Each open call either hands the source to a
 * plugged-in full editor, or builds a titled dialog, fills the shared CashflowFields and the
 * kind-specific fields from the source, and wires a submit button into the footer. On click the
 * submit validates required inputs, copies the field values back into the same source object
 * through the write overloads, and passes the active projection id and the source to the save
 * callback; the returned case goes to the completion with a created or updated notification key.
 * Delete dialogs follow the same path through a confirm dialog and the delete callbacks, and a
 * focus map keyed by field names lets callers pick which input gets focus after the dialog opens.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoalPriority;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.checkbox.Checkbox;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.TextField;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Static-only holder: the private constructor blocks instantiation, and every builder below is
 * static, so fields, forms and buttons can also be composed without a Handler.
 */
public final class ConsultingCashflowDialogSupport {
    private ConsultingCashflowDialogSupport() {
    }

    /**
     * Convenience factory that derives the dialog factory and footer configurer from the chrome
     * object through method references, and uses Dialog::open to show delete dialogs; every other
     * argument is forwarded unchanged to the fuller overload.
     */
    public static Handler handler(ConsultingDialogChromeSupport.Chrome chrome, Function<String, String> labelResolver,
            Function<Currency, String> currencyLabelResolver, Function<ProjectionPortfolio, String> portfolioLabelResolver,
            Function<RecurringStreamType, String> recurringStreamTypeLabelResolver,
            Function<StreamCategory, String> streamCategoryLabelResolver,
            Function<FinancialGoalType, String> financialGoalTypeLabelResolver,
            Function<FinancialGoalPriority, String> financialGoalPriorityLabelResolver,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveEmploymentIncome,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveRecurringStream,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveFinancialGoal,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> deleteEmploymentIncome,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> deleteRecurringStream,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> deleteFinancialGoal,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> deleteCompletion) {
        return handler(chrome::cashflowDialog, chrome::addFooter, labelResolver,
                currencyLabelResolver, portfolioLabelResolver, recurringStreamTypeLabelResolver,
                streamCategoryLabelResolver, financialGoalTypeLabelResolver, financialGoalPriorityLabelResolver,
                saveEmploymentIncome, saveRecurringStream, saveFinancialGoal,
                deleteEmploymentIncome, deleteRecurringStream, deleteFinancialGoal,
                saveCompletion, deleteCompletion, Dialog::open);
    }

    /**
     * Overload that takes dialog creation, footer wiring and dialog opening as functions, so a
     * caller can change how dialogs are made and shown, for example with an opener that only
     * records the dialog instead of opening it.
     */
    public static Handler handler(CashflowDialogFactory dialogFactory, ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
            Function<ProjectionPortfolio, String> portfolioLabelResolver,
            Function<RecurringStreamType, String> recurringStreamTypeLabelResolver,
            Function<StreamCategory, String> streamCategoryLabelResolver,
            Function<FinancialGoalType, String> financialGoalTypeLabelResolver,
            Function<FinancialGoalPriority, String> financialGoalPriorityLabelResolver,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveEmploymentIncome,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveRecurringStream,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveFinancialGoal,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> deleteEmploymentIncome,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> deleteRecurringStream,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> deleteFinancialGoal,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> deleteCompletion,
            Consumer<Dialog> dialogOpener) {
        // Arguments are passed through in the same order the private constructor expects; the two
        // parameter lists must stay aligned, because several neighbouring parameters share a type
        // and a swap would still compile.
        return new Handler(dialogFactory, footerConfigurer, labelResolver, currencyLabelResolver,
                portfolioLabelResolver, recurringStreamTypeLabelResolver,
                streamCategoryLabelResolver, financialGoalTypeLabelResolver, financialGoalPriorityLabelResolver,
                saveEmploymentIncome, saveRecurringStream, saveFinancialGoal,
                deleteEmploymentIncome, deleteRecurringStream, deleteFinancialGoal,
                saveCompletion, deleteCompletion, dialogOpener);
    }

    /**
     * Stateful entry point for the cashflow views. Every collaborator is final and set once; only
     * fullEditor can change after construction. The create/edit open methods consult fullEditor
     * first, while the three delete methods never do, so deletes always show the confirm dialog
     * built in this class.
     */
    public static final class Handler {
        private final CashflowDialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Function<String, String> labelResolver;
        private final Function<Currency, String> currencyLabelResolver;
        private final Function<ProjectionPortfolio, String> portfolioLabelResolver;
        private final Function<RecurringStreamType, String> recurringStreamTypeLabelResolver;
        private final Function<StreamCategory, String> streamCategoryLabelResolver;
        private final Function<FinancialGoalType, String> financialGoalTypeLabelResolver;
        private final Function<FinancialGoalPriority, String> financialGoalPriorityLabelResolver;
        private final BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveEmploymentIncome;
        private final BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveRecurringStream;
        private final BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveFinancialGoal;
        private final BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> deleteEmploymentIncome;
        private final BiFunction<Long, RecurringStream, ConsultingCockpitCase> deleteRecurringStream;
        private final BiFunction<Long, FinancialGoal, ConsultingCockpitCase> deleteFinancialGoal;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        private final BiConsumer<ConsultingCockpitCase, String> deleteCompletion;
        /**
         * Used only to show delete-confirm dialogs; the create/edit path opens its dialog through
         * openDialog and never calls this consumer.
         */
        private final Consumer<Dialog> dialogOpener;
        /**
         * Optional replacement for the built-in edit dialogs; while it is null the dialogs of this
         * class are used. It is set through useFullEditor, which can also reset it to null.
         */
        private FullEditor fullEditor;

        private Handler(CashflowDialogFactory dialogFactory, ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
                Function<ProjectionPortfolio, String> portfolioLabelResolver,
                Function<RecurringStreamType, String> recurringStreamTypeLabelResolver,
                Function<StreamCategory, String> streamCategoryLabelResolver,
                Function<FinancialGoalType, String> financialGoalTypeLabelResolver,
                Function<FinancialGoalPriority, String> financialGoalPriorityLabelResolver,
                BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveEmploymentIncome,
                BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveRecurringStream,
                BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveFinancialGoal,
                BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> deleteEmploymentIncome,
                BiFunction<Long, RecurringStream, ConsultingCockpitCase> deleteRecurringStream,
                BiFunction<Long, FinancialGoal, ConsultingCockpitCase> deleteFinancialGoal,
                ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                BiConsumer<ConsultingCockpitCase, String> deleteCompletion,
                Consumer<Dialog> dialogOpener) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.labelResolver = labelResolver;
            this.currencyLabelResolver = currencyLabelResolver;
            this.portfolioLabelResolver = portfolioLabelResolver;
            this.recurringStreamTypeLabelResolver = recurringStreamTypeLabelResolver;
            this.streamCategoryLabelResolver = streamCategoryLabelResolver;
            this.financialGoalTypeLabelResolver = financialGoalTypeLabelResolver;
            this.financialGoalPriorityLabelResolver = financialGoalPriorityLabelResolver;
            this.saveEmploymentIncome = saveEmploymentIncome;
            this.saveRecurringStream = saveRecurringStream;
            this.saveFinancialGoal = saveFinancialGoal;
            this.deleteEmploymentIncome = deleteEmploymentIncome;
            this.deleteRecurringStream = deleteRecurringStream;
            this.deleteFinancialGoal = deleteFinancialGoal;
            this.saveCompletion = saveCompletion;
            this.deleteCompletion = deleteCompletion;
            this.dialogOpener = dialogOpener;
        }

        /**
         * Takes effect on the next open call; a dialog that is already open keeps its current
         * form.
         */
        public void useFullEditor(FullEditor fullEditor) {
            this.fullEditor = fullEditor;
        }

        public void openEmploymentIncomeDialog(ConsultingCockpitCase consultingCase, EmploymentIncome income) {
            openEmploymentIncomeDialog(consultingCase, income, null);
        }

        /**
         * focusField names a key of the focus map, such as "amount" or "netIncome"; it is passed
         * unchanged to the focus helper together with the name field as fallback, and null is
         * passed on as well.
         */
        public void openEmploymentIncomeDialog(ConsultingCockpitCase consultingCase, EmploymentIncome income, String focusField) {
            // When a full editor is registered it receives the case, the income as a
            // CashflowSource and the focus key, and no dialog is created here.
            if (fullEditor != null) {
                fullEditor.open(consultingCase, income, focusField);
                return;
            }
            // A null id marks an unsaved income, so the title key switches between the create and
            // edit variants; the submit button makes the same id test to choose the created or
            // updated notification.
            Dialog dialog = dialogFactory.create(income.getId() == null ? "cashflows.income.dialog.create" : "cashflows.income.dialog.edit");
            // The completion and footer lambdas capture this dialog instance, so the save
            // completion acts on exactly this dialog and the submit button lands in its footer.
            ConsultingCashflowDialogSupport.openEmploymentIncomeDialog(consultingCase, income, dialog, focusField, labelResolver, currencyLabelResolver,
                    portfolioLabelResolver, saveEmploymentIncome,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog, savedCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        public void openRecurringStreamDialog(ConsultingCockpitCase consultingCase, RecurringStream stream) {
            openRecurringStreamDialog(consultingCase, stream, null);
        }

        /**
         * Same flow as the income variant, with the stream type and category resolvers added for
         * the stream-specific combo boxes.
         */
        public void openRecurringStreamDialog(ConsultingCockpitCase consultingCase, RecurringStream stream, String focusField) {
            if (fullEditor != null) {
                fullEditor.open(consultingCase, stream, focusField);
                return;
            }
            // Title key chosen by the same rule as for incomes: null id means create, otherwise
            // edit.
            Dialog dialog = dialogFactory.create(stream.getId() == null ? "cashflows.stream.dialog.create" : "cashflows.stream.dialog.edit");
            ConsultingCashflowDialogSupport.openRecurringStreamDialog(consultingCase, stream, dialog, focusField, labelResolver, currencyLabelResolver,
                    portfolioLabelResolver, recurringStreamTypeLabelResolver, streamCategoryLabelResolver,
                    saveRecurringStream,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog, savedCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        public void openFinancialGoalDialog(ConsultingCockpitCase consultingCase, FinancialGoal goal) {
            openFinancialGoalDialog(consultingCase, goal, null);
        }

        /**
         * Same flow for goals; goals need the type and priority resolvers, and their submit does
         * not require a persona.
         */
        public void openFinancialGoalDialog(ConsultingCockpitCase consultingCase, FinancialGoal goal, String focusField) {
            if (fullEditor != null) {
                fullEditor.open(consultingCase, goal, focusField);
                return;
            }
            Dialog dialog = dialogFactory.create(goal.getId() == null ? "cashflows.goal.dialog.create" : "cashflows.goal.dialog.edit");
            ConsultingCashflowDialogSupport.openFinancialGoalDialog(consultingCase, goal, dialog, focusField, labelResolver, currencyLabelResolver,
                    portfolioLabelResolver, financialGoalTypeLabelResolver,
                    financialGoalPriorityLabelResolver, saveFinancialGoal,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog, savedCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        /**
         * Builds the confirm dialog, opens it through dialogOpener and returns it, so the caller
         * keeps a handle to the shown dialog.
         */
        public Dialog openDeleteEmploymentIncomeDialog(ConsultingCockpitCase consultingCase, EmploymentIncome income) {
            Dialog dialog = ConsultingCashflowDialogSupport.deleteEmploymentIncomeConfirm(consultingCase, income, deleteEmploymentIncome, labelResolver,
                    deleteCompletion);
            dialogOpener.accept(dialog);
            return dialog;
        }

        public Dialog openDeleteRecurringStreamDialog(ConsultingCockpitCase consultingCase, RecurringStream stream) {
            Dialog dialog = ConsultingCashflowDialogSupport.deleteRecurringStreamConfirm(consultingCase, stream, deleteRecurringStream, labelResolver,
                    deleteCompletion);
            dialogOpener.accept(dialog);
            return dialog;
        }

        public Dialog openDeleteFinancialGoalDialog(ConsultingCockpitCase consultingCase, FinancialGoal goal) {
            Dialog dialog = ConsultingCashflowDialogSupport.deleteFinancialGoalConfirm(consultingCase, goal, deleteFinancialGoal, labelResolver,
                    deleteCompletion);
            dialogOpener.accept(dialog);
            return dialog;
        }
    }

    /**
     * Hook that replaces all three built-in edit dialogs; it receives the same case, source and
     * focus key the built-in dialog would have used.
     */
    @FunctionalInterface
    public interface FullEditor {
        void open(ConsultingCockpitCase consultingCase, CashflowSource source, String focusField);
    }

    /**
     * Creates an empty dialog titled by a message key; the open methods then add the form and
     * footer button to it.
     */
    @FunctionalInterface
    public interface CashflowDialogFactory {
        Dialog create(String titleKey);
    }

    /**
     * Builds the input components shared by all three kinds and preloads them from the source. A
     * null value in the source leaves the matching component empty, except that the name becomes
     * an empty string, the inflation checkbox false and the growth rate zero. Persona and target
     * portfolio choices come from the case, so only personas and portfolio members of that case
     * can be picked.
     */
    public static CashflowFields createFields(ConsultingCockpitCase consultingCase, CashflowSource source,
            Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
            Function<ProjectionPortfolio, String> portfolioLabelResolver) {
        TextField name = new TextField(labelResolver.apply("cashflows.form.name"));
        name.setRequiredIndicatorVisible(true);
        name.setValue(source.getName() != null ? source.getName() : "");
        name.setWidthFull();

        BigDecimalField amount = new BigDecimalField(labelResolver.apply("cashflows.form.amount"));
        amount.setRequiredIndicatorVisible(true);
        // Amount and growth rate both parse and render with the Swiss locale from FormatUtil, so
        // decimal and grouping separators follow that locale.
        amount.setLocale(FormatUtil.getSwissLocale());
        amount.setValue(source.getAmount());
        amount.setWidthFull();

        ComboBox<Currency> currency = new ComboBox<>(labelResolver.apply("cashflows.form.currency"));
        currency.setItems(Currency.values());
        currency.setItemLabelGenerator(currencyLabelResolver::apply);
        currency.setValue(source.getCurrency());
        currency.setWidthFull();

        ComboBox<Persona> persona = new ComboBox<>(labelResolver.apply("cashflows.form.persona"));
        // The persona list is taken from the case at build time; a persona set on the source but
        // absent from this list is still assigned as the value.
        persona.setItems(consultingCase.involvedPersonas());
        persona.setItemLabelGenerator((Persona item) -> item.getLabel());
        // Persona and target portfolio get a clear button because both may be empty; the persona
        // requirement is enforced only at submit time, and only for incomes and streams.
        persona.setClearButtonVisible(true);
        persona.setValue(source.getPersona());
        persona.setWidthFull();

        ComboBox<ProjectionPortfolio> targetPortfolio = new ComboBox<>(labelResolver.apply("cashflows.form.target-portfolio"));
        targetPortfolio.setItems(consultingCase.portfolioMembers());
        targetPortfolio.setItemLabelGenerator(portfolioLabelResolver::apply);
        targetPortfolio.setClearButtonVisible(true);
        targetPortfolio.setValue(source.getTargetProjectionPortfolio());
        targetPortfolio.setWidthFull();

        DatePicker startDate = new DatePicker(labelResolver.apply("cashflows.form.start-date"));
        startDate.setRequiredIndicatorVisible(true);
        // A new source may have no timing, so the null check leaves both date pickers empty
        // instead of dereferencing null.
        startDate.setValue(source.getTiming() != null ? source.getTiming().getStartDate() : null);
        startDate.setWidthFull();

        DatePicker endDate = new DatePicker(labelResolver.apply("cashflows.form.end-date"));
        endDate.setValue(source.getTiming() != null ? source.getTiming().getEndDate() : null);
        endDate.setWidthFull();

        Checkbox inflationLinked = new Checkbox(labelResolver.apply("cashflows.form.inflation-linked"));
        // False when there is no escalation, so a missing escalation and an escalation that is not
        // inflation linked look the same in the form.
        inflationLinked.setValue(source.getEscalation() != null && source.getEscalation().isInflationLinked());

        BigDecimalField growthRate = new BigDecimalField(labelResolver.apply("cashflows.form.growth-rate"));
        growthRate.setLocale(FormatUtil.getSwissLocale());
        growthRate.setSuffixComponent(new Span("%"));
        // A missing escalation shows a zero growth rate, the same default write uses when the
        // field is emptied.
        growthRate.setValue(source.getEscalation() != null ? source.getEscalation().getGrowthRate() : BigDecimal.ZERO);
        growthRate.setWidthFull();

        return new CashflowFields(name, amount, currency, persona, targetPortfolio, startDate, endDate, inflationLinked, growthRate);
    }

    /**
     * Lays out the shared fields as the name, then paired rows for amount and currency, persona
     * and portfolio, start and end date, then the inflation checkbox and the growth rate row;
     * extra components are appended after these in the order given.
     */
    public static com.vaadin.flow.component.orderedlayout.VerticalLayout form(CashflowFields fields, Component... extraComponents) {
        HorizontalLayout amountRow = new HorizontalLayout(fields.amount, fields.currency);
        HorizontalLayout relationRow = new HorizontalLayout(fields.persona, fields.targetPortfolio);
        HorizontalLayout timingRow = new HorizontalLayout(fields.startDate, fields.endDate);
        HorizontalLayout escalationRow = new HorizontalLayout(fields.growthRate);
        // Every shared row gets the same full-width, unpadded style with the wrap class, so
        // kind-specific rows passed in later can match them.
        List.of(amountRow, relationRow, timingRow, escalationRow).forEach(ConsultingCashflowDialogSupport::configureFormRow);

        com.vaadin.flow.component.orderedlayout.VerticalLayout form = new com.vaadin.flow.component.orderedlayout.VerticalLayout(
                fields.name, amountRow, relationRow, timingRow, fields.inflationLinked, escalationRow);
        // Only extra components that are HorizontalLayout rows get the row styling; single
        // checkboxes are added unchanged.
        java.util.Arrays.stream(extraComponents).forEach(component -> {
            if (component instanceof HorizontalLayout row) {
                configureFormRow(row);
            }
            form.add(component);
        });
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Wraps a save action in a primary button with a check icon. The supplier runs on each click
     * and its result is passed straight to the completion, including null when validation rejects
     * the input, so every completion receives null for a rejected submit.
     */
    public static Button submitButton(java.util.function.Supplier<ConsultingCockpitCase> saveAction,
            Function<String, String> labelResolver, Consumer<ConsultingCockpitCase> saveCompletion) {
        Button submit = ConsultingCockpitComponents.primaryDialogButton(labelResolver.apply("cashflows.save"), VaadinIcon.CHECK);
        // The save runs synchronously inside the click listener, and the completion only runs
        // after it has returned.
        submit.addClickListener(event -> saveCompletion.accept(saveAction.get()));
        return submit;
    }

    /**
     * Builds, but does not open, a confirm dialog with a shared message and shared confirm and
     * cancel keys; only the title differs per kind. Confirming runs the delete action and hands
     * the case it returns to the completion.
     */
    public static Dialog deleteConfirm(String titleKey, Function<String, String> labelResolver,
            java.util.function.Supplier<ConsultingCockpitCase> deleteAction, Consumer<ConsultingCockpitCase> deleteCompletion) {
        return ConsultingDialogChromeSupport.confirmDialog(titleKey, "cashflows.delete.message", "delete.confirm", "delete.cancel",
                labelResolver, () -> deleteCompletion.accept(deleteAction.get()));
    }

    /**
     * The active projection id is read when the user confirms, not when the dialog is built,
     * because the call sits inside the supplier lambda.
     */
    public static Dialog deleteEmploymentIncomeConfirm(ConsultingCockpitCase consultingCase, EmploymentIncome income,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> deleteAction, Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> deleteCompletion) {
        return deleteConfirm("cashflows.delete.income.title", labelResolver,
                () -> deleteAction.apply(consultingCase.activeProjectionId(), income),
                savedCase -> deleteCompletion.accept(savedCase, "cashflows.notification.income.deleted"));
    }

    /**
     * Same construction as the income variant, with the stream title and stream-deleted
     * notification key.
     */
    public static Dialog deleteRecurringStreamConfirm(ConsultingCockpitCase consultingCase, RecurringStream stream,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> deleteAction, Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> deleteCompletion) {
        return deleteConfirm("cashflows.delete.stream.title", labelResolver,
                () -> deleteAction.apply(consultingCase.activeProjectionId(), stream),
                savedCase -> deleteCompletion.accept(savedCase, "cashflows.notification.stream.deleted"));
    }

    /**
     * Same construction for goals, with the goal title and goal-deleted notification key.
     */
    public static Dialog deleteFinancialGoalConfirm(ConsultingCockpitCase consultingCase, FinancialGoal goal,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> deleteAction, Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> deleteCompletion) {
        return deleteConfirm("cashflows.delete.goal.title", labelResolver,
                () -> deleteAction.apply(consultingCase.activeProjectionId(), goal),
                savedCase -> deleteCompletion.accept(savedCase, "cashflows.notification.goal.deleted"));
    }

    /**
     * Builds the income save button. The notification key is fixed when the button is built: an
     * income without id gets the created key, one with an id the updated key.
     */
    public static Button employmentIncomeSubmit(ConsultingCockpitCase consultingCase, EmploymentIncome income, CashflowFields fields,
            EmploymentIncomeFields incomeFields, BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveAction,
            Function<String, String> labelResolver, BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        String notificationKey = income.getId() == null ? "cashflows.notification.income.created" : "cashflows.notification.income.updated";
        // On click the shared fields are validated with persona required; if any check fails, null
        // is returned and the income is left untouched, otherwise the shared and income values are
        // copied in and saved under the projection active at click time.
        return submitButton(() -> {
            if (!validateRequiredFields(fields, true, labelResolver)) {
                return null;
            }
            // The income object is changed before the save callback runs, so if the save throws,
            // the edited values remain in the caller's object.
            write(income, fields);
            write(income, incomeFields);
            return saveAction.apply(consultingCase.activeProjectionId(), income);
        }, labelResolver, savedCase -> saveCompletion.accept(savedCase, notificationKey));
    }

    /**
     * Stream variant: besides the shared checks it requires a type. The type is only checked after
     * the shared checks pass, so a form missing both a name and a type first reports only the
     * name.
     */
    public static Button recurringStreamSubmit(ConsultingCockpitCase consultingCase, RecurringStream stream, CashflowFields fields,
            RecurringStreamFields streamFields, BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveAction,
            Function<String, String> labelResolver, BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        String notificationKey = stream.getId() == null ? "cashflows.notification.stream.created" : "cashflows.notification.stream.updated";
        return submitButton(() -> {
            if (!validateRequiredFields(fields, true, labelResolver)) {
                return null;
            }
            // The type box is prefilled with EXPENSE for streams without a type, so this check
            // fails only when the box ends up empty.
            if (!ConsultingDialogValidationSupport.requireValue(streamFields.type(), "cashflows.validation.type-required", labelResolver)) {
                return null;
            }
            write(stream, fields);
            write(stream, streamFields);
            return saveAction.apply(consultingCase.activeProjectionId(), stream);
        }, labelResolver, savedCase -> saveCompletion.accept(savedCase, notificationKey));
    }

    /**
     * Goal variant: persona is optional, then type and priority are checked one at a time, each
     * stopping the submit before any value is written.
     */
    public static Button financialGoalSubmit(ConsultingCockpitCase consultingCase, FinancialGoal goal, CashflowFields fields,
            FinancialGoalFields goalFields, BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveAction,
            Function<String, String> labelResolver, BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        String notificationKey = goal.getId() == null ? "cashflows.notification.goal.created" : "cashflows.notification.goal.updated";
        return submitButton(() -> {
            // Passing false skips the persona check, so a goal with no persona selected can still
            // be saved.
            if (!validateRequiredFields(fields, false, labelResolver)) {
                return null;
            }
            if (!ConsultingDialogValidationSupport.requireValue(goalFields.type(), "cashflows.validation.type-required", labelResolver)) {
                return null;
            }
            if (!ConsultingDialogValidationSupport.requireValue(goalFields.priority(), "cashflows.validation.priority-required", labelResolver)) {
                return null;
            }
            write(goal, fields);
            write(goal, goalFields);
            return saveAction.apply(consultingCase.activeProjectionId(), goal);
        }, labelResolver, savedCase -> saveCompletion.accept(savedCase, notificationKey));
    }

    /**
     * Assembles the income dialog: shared fields plus a net-income checkbox appended below them, a
     * submit button wired to saveAction, then the dialog is opened and focus is placed.
     */
    public static void openEmploymentIncomeDialog(ConsultingCockpitCase consultingCase, EmploymentIncome income, Dialog dialog, String focusField,
            Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
            Function<ProjectionPortfolio, String> portfolioLabelResolver,
            BiFunction<Long, EmploymentIncome, ConsultingCockpitCase> saveAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        CashflowFields fields = createFields(consultingCase, income, labelResolver, currencyLabelResolver, portfolioLabelResolver);
        EmploymentIncomeFields incomeFields = createEmploymentIncomeFields(income, labelResolver);
        // The net-income checkbox is a plain component, so form adds it without row styling.
        com.vaadin.flow.component.orderedlayout.VerticalLayout form = form(fields, incomeFields.netIncome());
        Button submit = employmentIncomeSubmit(consultingCase, income, fields, incomeFields, saveAction, labelResolver, saveCompletion);
        openDialog(dialog, form, submit, footerConfigurer);
        // The lookup map combines the shared keys with netIncome, and the name field is the
        // fallback target.
        focusField(focusField, fields.name(), focusFields(fields, focusFields(incomeFields)));
    }

    /**
     * Assembles the stream dialog the same way, adding type, category and the two stream flags.
     */
    public static void openRecurringStreamDialog(ConsultingCockpitCase consultingCase, RecurringStream stream, Dialog dialog, String focusField,
            Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
            Function<ProjectionPortfolio, String> portfolioLabelResolver,
            Function<RecurringStreamType, String> typeLabelResolver, Function<StreamCategory, String> categoryLabelResolver,
            BiFunction<Long, RecurringStream, ConsultingCockpitCase> saveAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        CashflowFields fields = createFields(consultingCase, stream, labelResolver, currencyLabelResolver, portfolioLabelResolver);
        RecurringStreamFields streamFields = createRecurringStreamFields(stream, labelResolver, typeLabelResolver, categoryLabelResolver);
        // Type and category share one row, which form styles like the shared rows; the two
        // checkboxes follow as separate lines.
        com.vaadin.flow.component.orderedlayout.VerticalLayout form = form(fields,
                new HorizontalLayout(streamFields.type(), streamFields.category()), streamFields.netIncome(), streamFields.householdExpense());
        Button submit = recurringStreamSubmit(consultingCase, stream, fields, streamFields, saveAction, labelResolver, saveCompletion);
        openDialog(dialog, form, submit, footerConfigurer);
        focusField(focusField, fields.name(), focusFields(fields, focusFields(streamFields)));
    }

    /**
     * Assembles the goal dialog the same way, adding type, priority and the household-expense
     * flag.
     */
    public static void openFinancialGoalDialog(ConsultingCockpitCase consultingCase, FinancialGoal goal, Dialog dialog, String focusField,
            Function<String, String> labelResolver, Function<Currency, String> currencyLabelResolver,
            Function<ProjectionPortfolio, String> portfolioLabelResolver,
            Function<FinancialGoalType, String> typeLabelResolver,
            Function<FinancialGoalPriority, String> priorityLabelResolver,
            BiFunction<Long, FinancialGoal, ConsultingCockpitCase> saveAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        CashflowFields fields = createFields(consultingCase, goal, labelResolver, currencyLabelResolver, portfolioLabelResolver);
        FinancialGoalFields goalFields = createFinancialGoalFields(goal, labelResolver, typeLabelResolver, priorityLabelResolver);
        // Goal type and priority share one styled row, followed by the household-expense checkbox.
        com.vaadin.flow.component.orderedlayout.VerticalLayout form = form(fields,
                new HorizontalLayout(goalFields.type(), goalFields.priority()), goalFields.householdExpense());
        Button submit = financialGoalSubmit(consultingCase, goal, fields, goalFields, saveAction, labelResolver, saveCompletion);
        openDialog(dialog, form, submit, footerConfigurer);
        focusField(focusField, fields.name(), focusFields(fields, focusFields(goalFields)));
    }

    /**
     * Only the net-income flag is specific to employment incomes.
     */
    public static EmploymentIncomeFields createEmploymentIncomeFields(EmploymentIncome income, Function<String, String> labelResolver) {
        Checkbox netIncome = new Checkbox(labelResolver.apply("cashflows.form.net-income"));
        netIncome.setValue(income.isNetIncome());
        return new EmploymentIncomeFields(netIncome);
    }

    /**
     * Builds the stream-only inputs preloaded from the stream.
     */
    public static RecurringStreamFields createRecurringStreamFields(RecurringStream stream, Function<String, String> labelResolver,
            Function<RecurringStreamType, String> typeLabelResolver, Function<StreamCategory, String> categoryLabelResolver) {
        ComboBox<RecurringStreamType> type = new ComboBox<>(labelResolver.apply("cashflows.form.stream-type"));
        type.setRequiredIndicatorVisible(true);
        type.setItems(RecurringStreamType.values());
        type.setItemLabelGenerator(typeLabelResolver::apply);
        // A stream without a type shows EXPENSE, so saving an untouched new stream stores EXPENSE;
        // category gets no default and may stay empty.
        type.setValue(stream.getType() != null ? stream.getType() : RecurringStreamType.EXPENSE);
        type.setWidthFull();

        ComboBox<StreamCategory> category = new ComboBox<>(labelResolver.apply("cashflows.form.category"));
        category.setItems(StreamCategory.values());
        category.setItemLabelGenerator(categoryLabelResolver::apply);
        category.setValue(stream.getCategory());
        category.setWidthFull();

        Checkbox netIncome = new Checkbox(labelResolver.apply("cashflows.form.net-income"));
        netIncome.setValue(stream.isNetIncome());

        Checkbox householdExpense = new Checkbox(labelResolver.apply("cashflows.form.household-expense"));
        householdExpense.setValue(stream.isHouseholdExpense());

        return new RecurringStreamFields(type, category, netIncome, householdExpense);
    }

    /**
     * Builds the goal-only inputs preloaded from the goal.
     */
    public static FinancialGoalFields createFinancialGoalFields(FinancialGoal goal, Function<String, String> labelResolver,
            Function<FinancialGoalType, String> typeLabelResolver, Function<FinancialGoalPriority, String> priorityLabelResolver) {
        ComboBox<FinancialGoalType> type = new ComboBox<>(labelResolver.apply("cashflows.form.goal-type"));
        type.setRequiredIndicatorVisible(true);
        type.setItems(FinancialGoalType.values());
        type.setItemLabelGenerator(typeLabelResolver::apply);
        // New goals show type EXPENSE and, below, priority ESSENTIAL, so the required checks at
        // submit fail only when a box ends up empty.
        type.setValue(goal.getGoalType() != null ? goal.getGoalType() : FinancialGoalType.EXPENSE);
        type.setWidthFull();

        ComboBox<FinancialGoalPriority> priority = new ComboBox<>(labelResolver.apply("cashflows.form.goal-priority"));
        priority.setRequiredIndicatorVisible(true);
        priority.setItems(FinancialGoalPriority.values());
        priority.setItemLabelGenerator(priorityLabelResolver::apply);
        priority.setValue(goal.getGoalPriority() != null ? goal.getGoalPriority() : FinancialGoalPriority.ESSENTIAL);
        priority.setWidthFull();

        Checkbox householdExpense = new Checkbox(labelResolver.apply("cashflows.form.household-expense"));
        householdExpense.setValue(goal.isHouseholdExpense());

        return new FinancialGoalFields(type, priority, householdExpense);
    }

    /**
     * Copies the shared fields into the source's definition. The definition and its timing and
     * escalation objects are dereferenced without checks, so they must exist. Both trigger types
     * are set to DATE every time, also when no end date is chosen.
     */
    public static void write(CashflowSource source, CashflowFields fields) {
        // The name is trimmed, so "  Salary " is stored as "Salary"; a null value stays null.
        source.getDefinition().setName(fields.name.getValue() != null ? fields.name.getValue().trim() : null);
        source.getDefinition().setAmount(fields.amount.getValue());
        // An empty currency box is stored as CHF rather than null.
        source.getDefinition().setCurrency(fields.currency.getValue() != null ? fields.currency.getValue() : Currency.CHF);
        source.getDefinition().setPersona(fields.persona.getValue());
        source.getDefinition().setTargetProjectionPortfolio(fields.targetPortfolio.getValue());
        // Forcing DATE means any other trigger type the source had is replaced whenever it is
        // saved through this dialog.
        source.getDefinition().getTiming().setStartTriggerType(TimingTriggerType.DATE);
        source.getDefinition().getTiming().setStartDate(fields.startDate.getValue());
        source.getDefinition().getTiming().setEndTriggerType(TimingTriggerType.DATE);
        source.getDefinition().getTiming().setEndDate(fields.endDate.getValue());
        source.getDefinition().getEscalation().setInflationLinked(fields.inflationLinked.getValue());
        // An empty growth-rate field is stored as zero, so the written rate is never null.
        source.getDefinition().getEscalation().setGrowthRate(fields.growthRate.getValue() != null ? fields.growthRate.getValue() : BigDecimal.ZERO);
    }

    /**
     * Copies the net-income flag; the shared values are written separately by the CashflowSource
     * overload.
     */
    public static void write(EmploymentIncome income, EmploymentIncomeFields fields) {
        income.setNetIncome(fields.netIncome().getValue());
    }

    /**
     * Category may be written as null; the type has already been checked for a value by
     * recurringStreamSubmit.
     */
    public static void write(RecurringStream stream, RecurringStreamFields fields) {
        stream.setType(fields.type().getValue());
        stream.setCategory(fields.category().getValue());
        stream.setNetIncome(fields.netIncome().getValue());
        stream.setHouseholdExpense(fields.householdExpense().getValue());
    }

    /**
     * Type and priority have already been checked for values by financialGoalSubmit before this
     * runs.
     */
    public static void write(FinancialGoal goal, FinancialGoalFields fields) {
        goal.setType(fields.type().getValue());
        goal.setGoalPriority(fields.priority().getValue());
        goal.setHouseholdExpense(fields.householdExpense().getValue());
    }

    /**
     * Runs every check even after one fails, because &= on booleans always evaluates its right
     * side. With an empty name and start date but an amount of 100, both name and start date get
     * their messages and the result is false; requirePersona adds the persona check, true for
     * incomes and streams and false for goals.
     */
    public static boolean validateRequiredFields(CashflowFields fields, boolean requirePersona, Function<String, String> messageResolver) {
        boolean valid = true;
        valid &= ConsultingDialogValidationSupport.requireValue(fields.name(), "cashflows.validation.name-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.amount(), "cashflows.validation.amount-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.startDate(), "cashflows.validation.start-date-required", messageResolver);
        if (requirePersona) {
            valid &= ConsultingDialogValidationSupport.requireValue(fields.persona(), "cashflows.validation.persona-required", messageResolver);
        }
        return valid;
    }

    /**
     * Maps focus keys to components: the nine shared keys first, then the extra map. putAll runs
     * last, so an extra entry with a shared key would replace the shared component.
     */
    public static Map<String, Component> focusFields(CashflowFields fields, Map<String, ? extends Component> extraFields) {
        Map<String, Component> focusFields = new HashMap<>();
        focusFields.put("name", fields.name());
        focusFields.put("amount", fields.amount());
        focusFields.put("currency", fields.currency());
        focusFields.put("persona", fields.persona());
        focusFields.put("targetPortfolio", fields.targetPortfolio());
        focusFields.put("startDate", fields.startDate());
        focusFields.put("endDate", fields.endDate());
        focusFields.put("inflationLinked", fields.inflationLinked());
        focusFields.put("growthRate", fields.growthRate());
        focusFields.putAll(extraFields);
        return focusFields;
    }

    /**
     * Income adds one key, netIncome, to the shared map.
     */
    public static Map<String, Component> focusFields(EmploymentIncomeFields fields) {
        return Map.of("netIncome", fields.netIncome());
    }

    /**
     * Stream keys; none of them collide with the shared keys, so nothing is replaced by putAll.
     */
    public static Map<String, Component> focusFields(RecurringStreamFields fields) {
        return Map.of(
                "type", fields.type(),
                "category", fields.category(),
                "netIncome", fields.netIncome(),
                "householdExpense", fields.householdExpense());
    }

    /**
     * The priority box is exposed under both priority and goalPriority, so either key focuses it.
     */
    public static Map<String, Component> focusFields(FinancialGoalFields fields) {
        return Map.of(
                "type", fields.type(),
                "priority", fields.priority(),
                "goalPriority", fields.priority(),
                "householdExpense", fields.householdExpense());
    }

    /**
     * The form and the footer button are added before the dialog opens, so it opens with its full
     * content.
     */
    private static void openDialog(Dialog dialog, com.vaadin.flow.component.orderedlayout.VerticalLayout form, Button submit,
            Consumer<Button> footerConfigurer) {
        dialog.add(form);
        footerConfigurer.accept(submit);
        dialog.open();
    }

    /**
     * Thin delegate that keeps the call to the lifecycle focus helper in one place for all three
     * dialogs.
     */
    private static void focusField(String focusField, Component fallback, Map<String, ? extends Component> fields) {
        ConsultingDialogLifecycleSupport.focusField(focusField, fallback, fields);
    }

    /**
     * Adds the consulting-flex-wrap class so all form rows can be styled together by CSS.
     */
    private static void configureFormRow(HorizontalLayout row) {
        row.setWidthFull();
        row.setPadding(false);
        row.addClassName("consulting-flex-wrap");
    }

    /**
     * Holds the nine shared components, so createFields, form, write, validateRequiredFields and
     * focusFields all work on the same instances.
     */
    public record CashflowFields(TextField name, BigDecimalField amount, ComboBox<Currency> currency,
            ComboBox<Persona> persona, ComboBox<ProjectionPortfolio> targetPortfolio, DatePicker startDate,
            DatePicker endDate, Checkbox inflationLinked, BigDecimalField growthRate) {
    }

    /**
     * Wraps the one income-specific checkbox so the income form, write and focus map share a
     * single instance.
     */
    public record EmploymentIncomeFields(Checkbox netIncome) {
    }

    /**
     * Stream-specific components read by write and exposed through the stream focus map.
     */
    public record RecurringStreamFields(ComboBox<RecurringStreamType> type, ComboBox<StreamCategory> category,
            Checkbox netIncome, Checkbox householdExpense) {
    }

    /**
     * Goal-specific components; the priority box appears twice in the goal focus map.
     */
    public record FinancialGoalFields(ComboBox<FinancialGoalType> type, ComboBox<FinancialGoalPriority> priority,
            Checkbox householdExpense) {
    }
}
