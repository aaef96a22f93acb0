/*
 * Builds, fills and opens the create, edit and remove dialogs for one real-estate entry of a
 * consulting case's active projection. A Handler holds the label resolvers and the save and remove
 * callbacks, creates a titled dialog and hands it to the static openRealEstateDialog. That method
 * builds the form fields from the RealEstate and the projection member, lays them out, wires a
 * submit button into the footer, opens the dialog and focuses a field. On submit the fields are
 * validated, copied into the same RealEstate object, and passed to the update or create action;
 * the resulting case and a notification key then go to the completion callback. Removal runs the
 * remove action from a confirmation dialog.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.view.consulting.shared.ConsultingCockpitComponents;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.datepicker.DatePicker;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Static helpers plus a Handler that binds them to one set of callbacks; the private constructor
 * keeps the class from being instantiated.
 */
public final class ConsultingRealEstateDialogSupport {

    private ConsultingRealEstateDialogSupport() {
    }

    /**
     * Adapts a chrome object into the dialog factory (chrome::dialog) and footer configurer
     * (chrome::addFooter) and delegates to the factory-based overload.
     */
    public static Handler handler(ConsultingDialogChromeSupport.Chrome chrome,
                                  Function<String, String> labelResolver,
                                  Function<Currency, String> currencyLabelResolver,
                                  Function<ProjectionPortfolio, String> portfolioLabelResolver,
                                  UpdateRealEstateAction updateAction,
                                  BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                                  BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
                                  ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                                  BiConsumer<ConsultingCockpitCase, String> removeCompletion) {
        return handler(chrome::dialog, chrome::addFooter, labelResolver, currencyLabelResolver,
                portfolioLabelResolver, updateAction, createAction, removeAction, saveCompletion, removeCompletion);
    }

    /**
     * Uses Dialog::open as the opener, which only the remove dialog goes through; the create/edit
     * dialog is opened directly in the static openRealEstateDialog.
     */
    public static Handler handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                                  ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                                  Function<String, String> labelResolver,
                                  Function<Currency, String> currencyLabelResolver,
                                  Function<ProjectionPortfolio, String> portfolioLabelResolver,
                                  UpdateRealEstateAction updateAction,
                                  BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                                  BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
                                  ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                                  BiConsumer<ConsultingCockpitCase, String> removeCompletion) {
        return handler(dialogFactory, footerConfigurer, labelResolver, currencyLabelResolver,
                portfolioLabelResolver, updateAction, createAction, removeAction, saveCompletion,
                removeCompletion, Dialog::open);
    }

    /**
     * Full variant, so a caller can supply its own opener for the remove confirmation dialog.
     */
    public static Handler handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                                  ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                                  Function<String, String> labelResolver,
                                  Function<Currency, String> currencyLabelResolver,
                                  Function<ProjectionPortfolio, String> portfolioLabelResolver,
                                  UpdateRealEstateAction updateAction,
                                  BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                                  BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
                                  ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                                  BiConsumer<ConsultingCockpitCase, String> removeCompletion,
                                  Consumer<Dialog> dialogOpener) {
        return new Handler(dialogFactory, footerConfigurer, labelResolver, currencyLabelResolver,
                portfolioLabelResolver, updateAction, createAction, removeAction, saveCompletion,
                removeCompletion, dialogOpener);
    }

    /**
     * Creates one component per editable value, prefilled from realEstate and, in edit mode, from
     * member; member is only dereferenced when editMode is true, so create mode may pass null.
     */
    public static RealEstateFields createFields(ConsultingCockpitCase consultingCase,
                                                RealEstate realEstate,
                                                ProjectionRealEstate member,
                                                boolean editMode,
                                                Function<String, String> labelResolver,
                                                Function<Currency, String> currencyLabelResolver,
                                                Function<ProjectionPortfolio, String> portfolioLabelResolver) {
        var name = new TextField(labelResolver.apply("real-estates.form.name"));
        name.setRequiredIndicatorVisible(true);
        // A null name or description is shown as an empty string rather than passed to the field.
        name.setValue(realEstate.getName() != null ? realEstate.getName() : "");
        name.setWidthFull();

        var description = new TextArea(labelResolver.apply("real-estates.form.description"));
        description.setValue(realEstate.getDescription() != null ? realEstate.getDescription() : "");
        description.setWidthFull();
        description.setMinHeight("4rem");

        var currency = new ComboBox<Currency>(labelResolver.apply("real-estates.form.currency"));
        currency.setItems(Currency.values());
        currency.setItemLabelGenerator(currencyLabelResolver::apply);
        // A RealEstate without a currency starts with CHF preselected, matching the CHF fallback
        // in the private write.
        currency.setValue(realEstate.getCurrency() != null ? realEstate.getCurrency() : Currency.CHF);
        currency.setWidthFull();

        var owner = new ComboBox<Persona>(labelResolver.apply("real-estates.form.owner"));
        owner.setRequiredIndicatorVisible(true);
        // Only the personas involved in the case are offered as owners.
        owner.setItems(consultingCase.involvedPersonas());
        // The intersection cast makes the lambda implement Serializable as well, so the label
        // generator can be serialized together with the component.
        owner.setItemLabelGenerator((ItemLabelGenerator<Persona> & Serializable) persona -> persona.getLabel());
        owner.setValue(realEstate.getOwner());
        owner.setWidthFull();

        var marketValue = moneyField(labelResolver.apply("real-estates.form.market-value"), realEstate.getMarketValue());
        var imputedRentalValue = moneyField(labelResolver.apply("real-estates.form.imputed-rental-value"), realEstate.getImputedRentalValue());
        var maintenanceCostRate = percentField(labelResolver.apply("real-estates.form.maintenance-cost-rate"), realEstate.getMaintenanceCostRate());
        var mortgageAmount = moneyField(labelResolver.apply("real-estates.form.mortgage-amount"), realEstate.getMortgageAmount());
        var mortgageInterestRate = percentField(labelResolver.apply("real-estates.form.mortgage-interest-rate"), realEstate.getMortgageInterestRate());
        var amortizationRate = percentField(labelResolver.apply("real-estates.form.amortization-rate"), realEstate.getAmortizationRate());
        var stressInterestRate = percentField(labelResolver.apply("real-estates.form.stress-interest-rate"), realEstate.getStressInterestRate());
        var purchasePrice = moneyField(labelResolver.apply("real-estates.form.purchase-price"), realEstate.getPurchasePrice());

        var purchaseDate = new DatePicker(labelResolver.apply("real-estates.form.purchase-date"));
        purchaseDate.setValue(realEstate.getPurchaseDate());
        purchaseDate.setWidthFull();

        var plannedSaleAge = new IntegerField(labelResolver.apply("real-estates.form.planned-sale-age"));
        // The minimum of 1 is a field constraint only; validate() checks just the name and owner.
        plannedSaleAge.setMin(1);
        // Planned sale age and reinvestment portfolio belong to the projection member, not to
        // RealEstate, so in create mode they start empty.
        plannedSaleAge.setValue(editMode ? member.getPlannedSaleAge() : null);
        plannedSaleAge.setWidthFull();

        var reinvestmentPortfolio = new ComboBox<ProjectionPortfolio>(labelResolver.apply("real-estates.form.reinvestment-portfolio"));
        // The choices are the portfolio members of the case; the clear button lets the user go
        // back to no reinvestment portfolio, which the submit sends as a null id.
        reinvestmentPortfolio.setItems(consultingCase.portfolioMembers());
        reinvestmentPortfolio.setItemLabelGenerator(portfolioLabelResolver::apply);
        reinvestmentPortfolio.setClearButtonVisible(true);
        reinvestmentPortfolio.setValue(editMode ? member.getReinvestmentPortfolio() : null);
        reinvestmentPortfolio.setWidthFull();

        return new RealEstateFields(name, description, currency, owner, marketValue, imputedRentalValue,
                maintenanceCostRate, mortgageAmount, mortgageInterestRate, amortizationRate,
                stressInterestRate, purchasePrice, purchaseDate, plannedSaleAge, reinvestmentPortfolio);
    }

    /**
     * Arranges the fields into rows: name and description full width, then currency/owner, market
     * value/rental value/maintenance rate, the four mortgage values, purchase price/date and
     * finally the two projection-member fields.
     */
    public static VerticalLayout form(RealEstateFields fields) {
        var form = new VerticalLayout(
                fields.name(),
                fields.description(),
                ConsultingCockpitComponents.formRow(fields.currency(), fields.owner()),
                ConsultingCockpitComponents.formRow(
                        fields.marketValue(),
                        fields.imputedRentalValue(),
                        fields.maintenanceCostRate()),
                ConsultingCockpitComponents.formRow(
                        fields.mortgageAmount(),
                        fields.mortgageInterestRate(),
                        fields.amortizationRate(),
                        fields.stressInterestRate()),
                ConsultingCockpitComponents.formRow(fields.purchasePrice(), fields.purchaseDate()),
                ConsultingCockpitComponents.formRow(fields.plannedSaleAge(), fields.reinvestmentPortfolio()));
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Reads the thirteen RealEstate values from the fields; planned sale age and reinvestment
     * portfolio are not written here because they are passed separately to the update action.
     */
    public static void write(RealEstate realEstate, RealEstateFields fields) {
        write(realEstate,
                fields.name().getValue(),
                fields.description().getValue(),
                fields.currency().getValue(),
                fields.owner().getValue(),
                fields.marketValue().getValue(),
                fields.imputedRentalValue().getValue(),
                fields.maintenanceCostRate().getValue(),
                fields.mortgageAmount().getValue(),
                fields.mortgageInterestRate().getValue(),
                fields.amortizationRate().getValue(),
                fields.stressInterestRate().getValue(),
                fields.purchasePrice().getValue(),
                fields.purchaseDate().getValue());
    }

    /**
     * Uses non-short-circuit &= so both checks always run; with an empty name and no owner, the
     * first check yields false and the owner check still runs, so both fields show their message.
     */
    public static boolean validate(RealEstateFields fields, Function<String, String> messageResolver) {
        var valid = true;
        valid &= ConsultingDialogValidationSupport.requireValue(fields.name(), "real-estates.validation.name-required", messageResolver);
        valid &= ConsultingDialogValidationSupport.requireValue(fields.owner(), "real-estates.validation.owner-required", messageResolver);
        return valid;
    }

    /**
     * Builds the primary button whose click validates, writes and saves; the button text and the
     * notification key both depend on editMode.
     */
    public static Button submit(ConsultingCockpitCase consultingCase,
                                ProjectionRealEstate member,
                                RealEstate realEstate,
                                boolean editMode,
                                RealEstateFields fields,
                                UpdateRealEstateAction updateAction,
                                BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                                Function<String, String> labelResolver,
                                BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        var submit = ConsultingDialogChromeSupport.primaryButton(
                editMode ? "real-estates.edit.submit" : "real-estates.create.submit",
                VaadinIcon.CHECK,
                labelResolver);
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // On invalid input the click ends here, so nothing is written into realEstate and the
            // dialog stays open.
            if (!validate(fields, labelResolver)) {
                return;
            }
            // The field values are copied into realEstate before either action runs, so in edit
            // mode the member's own RealEstate object already holds the new values while the
            // action executes.
            write(realEstate, fields);
            // Edit mode calls the update action with the member id, the planned sale age and the
            // selected portfolio's id (null when cleared); create mode passes only the projection
            // id and realEstate, so the two projection-member fields are not read.
            var savedCase = editMode
                    ? updateAction.update(
                    consultingCase.activeProjectionId(),
                    member.getId(),
                    realEstate,
                    fields.plannedSaleAge().getValue(),
                    fields.reinvestmentPortfolio().getValue() != null
                            ? fields.reinvestmentPortfolio().getValue().getId()
                            : null)
                    : createAction.apply(consultingCase.activeProjectionId(), realEstate);
            // The completion receives the case returned by the action, not the case the dialog was
            // opened with.
            saveCompletion.accept(savedCase, editMode
                    ? "real-estates.notification.updated"
                    : "real-estates.notification.created");
        });
        return submit;
    }

    /**
     * Fills an already created dialog: a null member means create mode, a non-null member means
     * edit mode.
     */
    public static void openRealEstateDialog(ConsultingCockpitCase consultingCase,
                                            ProjectionRealEstate member,
                                            Dialog dialog,
                                            String focusField,
                                            Function<String, String> labelResolver,
                                            Function<Currency, String> currencyLabelResolver,
                                            Function<ProjectionPortfolio, String> portfolioLabelResolver,
                                            UpdateRealEstateAction updateAction,
                                            BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                                            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
                                            Consumer<Button> footerConfigurer) {
        boolean editMode = member != null;
        // Even in edit mode a member without a RealEstate gets a fresh RealEstate, while the
        // member itself is still used for its id, planned sale age and portfolio.
        var realEstate = editMode && member.getRealEstate() != null ? member.getRealEstate() : new RealEstate();
        var fields = createFields(
                consultingCase,
                realEstate,
                member,
                editMode,
                labelResolver,
                currencyLabelResolver,
                portfolioLabelResolver);
        var form = form(fields);
        // The shared-data scope notice is added only when editing an existing entry.
        if (editMode) {
            ConsultingDialogLifecycleSupport.showSharedDataScope(form, labelResolver);
        }
        var submit = submit(consultingCase, member, realEstate, editMode, fields,
                updateAction, createAction, labelResolver, saveCompletion);
        dialog.add(form);
        // The footer configurer receives only the submit button.
        footerConfigurer.accept(submit);
        // The form and footer are in place before the dialog opens, and focusing happens only
        // after opening.
        dialog.open();
        // The requested focus key is looked up among the keys of focusFields; the name field is
        // passed as a separate argument as well.
        ConsultingDialogLifecycleSupport.focusField(focusField, fields.name(), focusFields(fields));
    }

    /**
     * Maps focus keys, named after the record components, to their components; Map.ofEntries
     * builds an immutable map and rejects duplicate keys, so each key must stay distinct.
     */
    public static Map<String, Component> focusFields(RealEstateFields fields) {
        return Map.ofEntries(
                Map.entry("name", fields.name()),
                Map.entry("description", fields.description()),
                Map.entry("currency", fields.currency()),
                Map.entry("owner", fields.owner()),
                Map.entry("marketValue", fields.marketValue()),
                Map.entry("imputedRentalValue", fields.imputedRentalValue()),
                Map.entry("maintenanceCostRate", fields.maintenanceCostRate()),
                Map.entry("mortgageAmount", fields.mortgageAmount()),
                Map.entry("mortgageInterestRate", fields.mortgageInterestRate()),
                Map.entry("amortizationRate", fields.amortizationRate()),
                Map.entry("stressInterestRate", fields.stressInterestRate()),
                Map.entry("purchasePrice", fields.purchasePrice()),
                Map.entry("purchaseDate", fields.purchaseDate()),
                Map.entry("plannedSaleAge", fields.plannedSaleAge()),
                Map.entry("reinvestmentPortfolio", fields.reinvestmentPortfolio()));
    }

    /**
     * Builds, without opening, a confirmation dialog whose confirm action removes member from the
     * active projection; member must therefore be non-null.
     */
    public static Dialog removeConfirm(ConsultingCockpitCase consultingCase,
                                       ProjectionRealEstate member,
                                       BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
                                       Function<String, String> labelResolver,
                                       BiConsumer<ConsultingCockpitCase, String> removeCompletion) {
        return ConsultingDialogChromeSupport.confirmDialog(
                "real-estates.remove.dialog.title",
                "real-estates.remove.dialog.message",
                "real-estates.remove.confirm",
                "delete.cancel",
                labelResolver,
                () -> {
                    var savedCase = removeAction.apply(
                            consultingCase.activeProjectionId(),
                            member.getId());
                    removeCompletion.accept(savedCase, "real-estates.notification.removed");
                });
    }

    /**
     * Copies every value onto realEstate as given, nulls included, except a null currency, which
     * becomes CHF.
     */
    private static void write(RealEstate realEstate,
                              String name,
                              String description,
                              Currency currency,
                              Persona owner,
                              BigDecimal marketValue,
                              BigDecimal imputedRentalValue,
                              BigDecimal maintenanceCostRate,
                              BigDecimal mortgageAmount,
                              BigDecimal mortgageInterestRate,
                              BigDecimal amortizationRate,
                              BigDecimal stressInterestRate,
                              BigDecimal purchasePrice,
                              LocalDate purchaseDate) {
        realEstate.setName(name);
        realEstate.setDescription(description);
        realEstate.setCurrency(currency != null ? currency : Currency.CHF);
        realEstate.setOwner(owner);
        realEstate.setMarketValue(marketValue);
        realEstate.setImputedRentalValue(imputedRentalValue);
        realEstate.setMaintenanceCostRate(maintenanceCostRate);
        realEstate.setMortgageAmount(mortgageAmount);
        realEstate.setMortgageInterestRate(mortgageInterestRate);
        realEstate.setAmortizationRate(amortizationRate);
        realEstate.setStressInterestRate(stressInterestRate);
        realEstate.setPurchasePrice(purchasePrice);
        realEstate.setPurchaseDate(purchaseDate);
    }

    /**
     * Money values use the Swiss locale for display and parsing; the field value is handed to
     * RealEstate unchanged.
     */
    private static BigDecimalField moneyField(String label, BigDecimal value) {
        var field = new BigDecimalField(label);
        field.setLocale(FormatUtil.getSwissLocale());
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    /**
     * Like moneyField plus a "%" suffix; no scaling happens here, so entering 1.5 stores 1.5, not
     * 0.015.
     */
    private static BigDecimalField percentField(String label, BigDecimal value) {
        var field = new BigDecimalField(label);
        field.setLocale(FormatUtil.getSwissLocale());
        field.setSuffixComponent(new Span("%"));
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    /**
     * Holds the component instances created by createFields; form, validate, write, submit and
     * focusFields all work on these same instances, so values read at submit time are whatever the
     * user last entered.
     */
    public record RealEstateFields(
            TextField name,
            TextArea description,
            ComboBox<Currency> currency,
            ComboBox<Persona> owner,
            BigDecimalField marketValue,
            BigDecimalField imputedRentalValue,
            BigDecimalField maintenanceCostRate,
            BigDecimalField mortgageAmount,
            BigDecimalField mortgageInterestRate,
            BigDecimalField amortizationRate,
            BigDecimalField stressInterestRate,
            BigDecimalField purchasePrice,
            DatePicker purchaseDate,
            IntegerField plannedSaleAge,
            ComboBox<ProjectionPortfolio> reinvestmentPortfolio) {
    }

    /**
     * Saves changes to an existing real-estate member of a projection and returns the resulting
     * case; reinvestmentPortfolioId is null when no portfolio is selected.
     */
    @FunctionalInterface
    public interface UpdateRealEstateAction {
        ConsultingCockpitCase update(Long projectionId,
                                     Long memberId,
                                     RealEstate realEstate,
                                     Integer plannedSaleAge,
                                     Long reinvestmentPortfolioId);
    }

    /**
     * Immutable bundle of the callbacks passed to handler(...); each open call creates a new
     * dialog, so one Handler can serve any number of dialogs.
     */
    public static final class Handler {
        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Function<String, String> labelResolver;
        private final Function<Currency, String> currencyLabelResolver;
        private final Function<ProjectionPortfolio, String> portfolioLabelResolver;
        private final UpdateRealEstateAction updateAction;
        private final BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction;
        private final BiFunction<Long, Long, ConsultingCockpitCase> removeAction;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        private final BiConsumer<ConsultingCockpitCase, String> removeCompletion;
        /**
         * Used only by openRemoveDialog.
         */
        private final Consumer<Dialog> dialogOpener;

        private Handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                        ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                        Function<String, String> labelResolver,
                        Function<Currency, String> currencyLabelResolver,
                        Function<ProjectionPortfolio, String> portfolioLabelResolver,
                        UpdateRealEstateAction updateAction,
                        BiFunction<Long, RealEstate, ConsultingCockpitCase> createAction,
                        BiFunction<Long, Long, ConsultingCockpitCase> removeAction,
                        ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                        BiConsumer<ConsultingCockpitCase, String> removeCompletion,
                        Consumer<Dialog> dialogOpener) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.labelResolver = labelResolver;
            this.currencyLabelResolver = currencyLabelResolver;
            this.portfolioLabelResolver = portfolioLabelResolver;
            this.updateAction = updateAction;
            this.createAction = createAction;
            this.removeAction = removeAction;
            this.saveCompletion = saveCompletion;
            this.removeCompletion = removeCompletion;
            this.dialogOpener = dialogOpener;
        }

        /**
         * Opens without a focus key, passing null on to the focus lookup.
         */
        public void openRealEstateDialog(ConsultingCockpitCase consultingCase, ProjectionRealEstate member) {
            openRealEstateDialog(consultingCase, member, null);
        }

        public void openRealEstateDialog(ConsultingCockpitCase consultingCase,
                                         ProjectionRealEstate member,
                                         String focusField) {
            boolean editMode = member != null;
            // The title key depends on the mode; both modes use the large dialog width.
            var dialog = dialogFactory.create(
                    editMode ? "real-estates.edit.dialog.title" : "real-estates.create.dialog.title",
                    ConsultingDialogChromeSupport.Width.LG);
            ConsultingRealEstateDialogSupport.openRealEstateDialog(
                    consultingCase,
                    member,
                    dialog,
                    focusField,
                    labelResolver,
                    currencyLabelResolver,
                    portfolioLabelResolver,
                    updateAction,
                    createAction,
                    (savedCase, key) -> saveCompletion.complete(dialog, savedCase, key),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        /**
         * Builds the confirmation dialog, opens it through dialogOpener and returns it so the
         * caller can keep a reference.
         */
        public Dialog openRemoveDialog(ConsultingCockpitCase consultingCase,
                                       ProjectionRealEstate member) {
            var dialog = ConsultingRealEstateDialogSupport.removeConfirm(
                    consultingCase,
                    member,
                    removeAction,
                    labelResolver,
                    removeCompletion);
            dialogOpener.accept(dialog);
            return dialog;
        }
    }
}
