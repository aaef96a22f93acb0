/*
 * Builds the Vaadin dialogs that link an existing persona, portfolio or real estate to a
 * consulting case. Each dialog holds one required combo box that lists only candidates not yet
 * linked to the case, and a submit button in the footer. On click the button validates the
 * selection, calls the supplied link function with the case's active projection id and the chosen
 * entity id, and hands the returned case and a notification key to a completion callback. Handler
 * keeps these collaborators together, so a view only passes the case when it opens a dialog.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.io.Serializable;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Stateless collection of static builders plus the Handler type; every piece of behaviour is
 * passed in as a function, so the class does no persistence or text lookup itself.
 */
public final class ConsultingLinkDialogSupport {

    /**
     * Private constructor so that the helpers are only used statically.
     */
    private ConsultingLinkDialogSupport() {
    }

    /**
     * Adapts a Chrome object into the dialog factory and footer configurer through the method
     * references chrome::dialog and chrome::addFooter, then delegates to the overload below. The
     * suppliers are stored and not called here.
     */
    public static Handler handler(ConsultingDialogChromeSupport.Chrome chrome,
            Supplier<List<Persona>> personasSupplier,
            Supplier<List<Portfolio>> portfoliosSupplier,
            Supplier<List<RealEstate>> realEstatesSupplier,
            Function<Portfolio, String> portfolioLabelResolver,
            Function<String, String> textResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkPersona,
            BiFunction<Long, Long, ConsultingCockpitCase> linkPortfolio,
            BiFunction<Long, Long, ConsultingCockpitCase> linkRealEstate,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion) {
        return handler(chrome::dialog,
                chrome::addFooter,
                personasSupplier,
                portfoliosSupplier,
                realEstatesSupplier,
                portfolioLabelResolver,
                textResolver,
                linkPersona,
                linkPortfolio,
                linkRealEstate,
                saveCompletion);
    }

    /**
     * Stores the collaborators unchanged in a new Handler; nothing is fetched or opened until one
     * of its open methods is called.
     */
    public static Handler handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
            ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Supplier<List<Persona>> personasSupplier,
            Supplier<List<Portfolio>> portfoliosSupplier,
            Supplier<List<RealEstate>> realEstatesSupplier,
            Function<Portfolio, String> portfolioLabelResolver,
            Function<String, String> textResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkPersona,
            BiFunction<Long, Long, ConsultingCockpitCase> linkPortfolio,
            BiFunction<Long, Long, ConsultingCockpitCase> linkRealEstate,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion) {
        return new Handler(
                dialogFactory,
                footerConfigurer,
                personasSupplier,
                portfoliosSupplier,
                realEstatesSupplier,
                portfolioLabelResolver,
                textResolver,
                linkPersona,
                linkPortfolio,
                linkRealEstate,
                saveCompletion);
    }

    /**
     * Creates a required, full-width combo box from a snapshot of the candidates, so later changes
     * to the candidate list do not reach the field. For example, candidates with ids 1, 2 and 3
     * and existingIds [2] leave items 1 and 3. Each candidate is checked with a linear contains
     * over existingIds.
     */
    public static <T> ComboBox<T> linkField(String label,
            List<T> candidates,
            List<Long> existingIds,
            Function<T, Long> idResolver,
            Function<T, String> itemLabelResolver) {
        ComboBox<T> field = new ComboBox<>(label);
        field.setRequiredIndicatorVisible(true);
        // Offer only candidates that are not linked to the case yet
        field.setItems(candidates.stream()
                .filter(item -> {
                    Long id = idResolver.apply(item);
                    // A candidate whose id resolves to null is always offered, because there is no
                    // id to compare with the existing links.
                    return id == null || !existingIds.contains(id);
                })
                .toList());
        // The intersection cast makes the label lambda Serializable, in line with the Serializable
        // click listener in submit.
        field.setItemLabelGenerator((ItemLabelGenerator<T> & Serializable) itemLabelResolver::apply);
        field.setWidthFull();
        return field;
    }

    public static ComboBox<Persona> personaField(String label,
            ConsultingCockpitCase consultingCase,
            List<Persona> candidates) {
        // Persona ids are taken straight from the case's involved personas, with no null filtering
        // at this step.
        List<Long> existingIds = consultingCase.involvedPersonas().stream()
                .map(AbstractBaseEntity::getId)
                .toList();
        return linkField(label, candidates, existingIds, AbstractBaseEntity::getId, Persona::getLabel);
    }

    public static ComboBox<Portfolio> portfolioField(String label,
            ConsultingCockpitCase consultingCase,
            List<Portfolio> candidates,
            Function<Portfolio, String> itemLabelResolver) {
        // Portfolio links come from projection entries, so entries without a portfolio or with an
        // unsaved portfolio (null id) are dropped before the ids are collected.
        List<Long> existingIds = consultingCase.portfolioMembers().stream()
                .map(ProjectionPortfolio::getPortfolio)
                .filter(portfolio -> portfolio != null && portfolio.getId() != null)
                .map(AbstractBaseEntity::getId)
                .toList();
        return linkField(label, candidates, existingIds, AbstractBaseEntity::getId, itemLabelResolver);
    }

    public static ComboBox<RealEstate> realEstateField(String label,
            ConsultingCockpitCase consultingCase,
            List<RealEstate> candidates) {
        // Same extraction as for portfolios, applied to the real estate entries of the projection.
        List<Long> existingIds = consultingCase.realEstateMembers().stream()
                .map(ProjectionRealEstate::getRealEstate)
                .filter(realEstate -> realEstate != null && realEstate.getId() != null)
                .map(AbstractBaseEntity::getId)
                .toList();
        return linkField(label, candidates, existingIds, AbstractBaseEntity::getId, RealEstate::getLabel);
    }

    /**
     * Creates the primary check button. Every click repeats validation and, if a value is
     * selected, calls linkAction again; the button is not disabled after a successful link.
     */
    public static <T> Button submit(String labelKey,
            ConsultingCockpitCase consultingCase,
            ComboBox<T> field,
            String validationKey,
            Function<T, Long> idResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkAction,
            String notificationKey,
            Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion) {
        Button submit = ConsultingDialogChromeSupport.primaryButton(labelKey,
                VaadinIcon.CHECK,
                labelResolver);
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // When requireValue returns false, the click stops here and neither linkAction nor
            // saveCompletion is called.
            if (!ConsultingDialogValidationSupport.requireValue(field, validationKey, labelResolver)) {
                return;
            }

            // The argument order is fixed: the case's active projection id first, then the id of
            // the selected entity. The case returned by the link function, not the case passed in,
            // goes to the completion.
            ConsultingCockpitCase savedCase = linkAction.apply(
                    consultingCase.activeProjectionId(),
                    idResolver.apply(field.getValue()));
            // The completion gets the saved case together with the fixed notification key chosen
            // by the calling open method.
            saveCompletion.accept(savedCase, notificationKey);
        });
        return submit;
    }

    /**
     * The field is built first because the submit listener captures it to read the selection. The
     * field is returned so that the caller can inspect or preset the selection after the dialog is
     * open.
     */
    public static ComboBox<Persona> openPersonaDialog(ConsultingCockpitCase consultingCase,
            Dialog dialog,
            List<Persona> candidates,
            Function<String, String> labelResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        ComboBox<Persona> field = personaField(labelResolver.apply("personas.link.persona"), consultingCase, candidates);
        Button submit = submit("personas.link.submit",
                consultingCase,
                field,
                "personas.validation.persona-required",
                AbstractBaseEntity::getId,
                linkAction,
                "personas.notification.linked",
                labelResolver,
                saveCompletion);
        openDialog(dialog, field, submit, footerConfigurer);
        return field;
    }

    /**
     * Same flow as the persona dialog, with the "assets" text keys. Portfolio item labels come
     * from the caller, while personas and real estates use their own getLabel.
     */
    public static ComboBox<Portfolio> openPortfolioDialog(ConsultingCockpitCase consultingCase,
            Dialog dialog,
            List<Portfolio> candidates,
            Function<Portfolio, String> itemLabelResolver,
            Function<String, String> labelResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        ComboBox<Portfolio> field = portfolioField(labelResolver.apply("assets.link.portfolio"),
                consultingCase,
                candidates,
                itemLabelResolver);
        Button submit = submit("assets.link.submit",
                consultingCase,
                field,
                "assets.validation.portfolio-required",
                AbstractBaseEntity::getId,
                linkAction,
                "assets.notification.linked",
                labelResolver,
                saveCompletion);
        openDialog(dialog, field, submit, footerConfigurer);
        return field;
    }

    /**
     * Same flow as the persona dialog, using the real-estate text keys and RealEstate::getLabel
     * for item labels.
     */
    public static ComboBox<RealEstate> openRealEstateDialog(ConsultingCockpitCase consultingCase,
            Dialog dialog,
            List<RealEstate> candidates,
            Function<String, String> labelResolver,
            BiFunction<Long, Long, ConsultingCockpitCase> linkAction,
            BiConsumer<ConsultingCockpitCase, String> saveCompletion,
            Consumer<Button> footerConfigurer) {
        ComboBox<RealEstate> field = realEstateField(labelResolver.apply("real-estates.link.real-estate"),
                consultingCase,
                candidates);
        Button submit = submit("real-estates.link.submit",
                consultingCase,
                field,
                "real-estates.validation.real-estate-required",
                AbstractBaseEntity::getId,
                linkAction,
                "real-estates.notification.linked",
                labelResolver,
                saveCompletion);
        openDialog(dialog, field, submit, footerConfigurer);
        return field;
    }

    /**
     * Adds the field to the dialog and places the button in the footer before the dialog is shown,
     * then focuses the field so the user can pick a value at once.
     */
    private static <T> void openDialog(Dialog dialog,
            ComboBox<T> field,
            Button submit,
            Consumer<Button> footerConfigurer) {
        dialog.add(field);
        footerConfigurer.accept(submit);
        dialog.open();
        field.focus();
    }

    /**
     * Binds the dialog factory, footer placement, candidate suppliers, label functions, link
     * functions and save completion once. Each open call then needs only the case.
     */
    public static final class Handler {

        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Supplier<List<Persona>> personasSupplier;
        private final Supplier<List<Portfolio>> portfoliosSupplier;
        private final Supplier<List<RealEstate>> realEstatesSupplier;
        private final Function<Portfolio, String> portfolioLabelResolver;
        private final Function<String, String> textResolver;
        private final BiFunction<Long, Long, ConsultingCockpitCase> linkPersona;
        private final BiFunction<Long, Long, ConsultingCockpitCase> linkPortfolio;
        private final BiFunction<Long, Long, ConsultingCockpitCase> linkRealEstate;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;

        private Handler(ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                Supplier<List<Persona>> personasSupplier,
                Supplier<List<Portfolio>> portfoliosSupplier,
                Supplier<List<RealEstate>> realEstatesSupplier,
                Function<Portfolio, String> portfolioLabelResolver,
                Function<String, String> textResolver,
                BiFunction<Long, Long, ConsultingCockpitCase> linkPersona,
                BiFunction<Long, Long, ConsultingCockpitCase> linkPortfolio,
                BiFunction<Long, Long, ConsultingCockpitCase> linkRealEstate,
                ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.personasSupplier = personasSupplier;
            this.portfoliosSupplier = portfoliosSupplier;
            this.realEstatesSupplier = realEstatesSupplier;
            this.portfolioLabelResolver = portfolioLabelResolver;
            this.textResolver = textResolver;
            this.linkPersona = linkPersona;
            this.linkPortfolio = linkPortfolio;
            this.linkRealEstate = linkRealEstate;
            this.saveCompletion = saveCompletion;
        }

        public ComboBox<Persona> openPersonaDialog(ConsultingCockpitCase consultingCase) {
            // A new dialog is created on every open call with a title key and the small width, so
            // calls share no dialog state.
            Dialog dialog = dialogFactory.create("personas.link.dialog.title", ConsultingDialogChromeSupport.Width.SM);
            return ConsultingLinkDialogSupport.openPersonaDialog(consultingCase,
                    dialog,
                    personasSupplier.get(),
                    textResolver,
                    linkPersona,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog,
                            savedCase,
                            notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        public ComboBox<Portfolio> openPortfolioDialog(ConsultingCockpitCase consultingCase) {
            // Portfolio variant of the same flow, which also passes the portfolio label resolver
            // for the combo box items.
            Dialog dialog = dialogFactory.create("assets.link.dialog.title", ConsultingDialogChromeSupport.Width.SM);
            return ConsultingLinkDialogSupport.openPortfolioDialog(consultingCase,
                    dialog,
                    portfoliosSupplier.get(),
                    portfolioLabelResolver,
                    textResolver,
                    linkPortfolio,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog,
                            savedCase,
                            notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        public ComboBox<RealEstate> openRealEstateDialog(ConsultingCockpitCase consultingCase) {
            // Real estate variant: a fresh small dialog, fresh candidates from the supplier, and
            // the same dialog-bound completion and footer lambdas.
            Dialog dialog = dialogFactory.create("real-estates.link.dialog.title", ConsultingDialogChromeSupport.Width.SM);
            return ConsultingLinkDialogSupport.openRealEstateDialog(consultingCase,
                    dialog,
                    realEstatesSupplier.get(),
                    textResolver,
                    linkRealEstate,
                    (savedCase, notificationKey) -> saveCompletion.complete(dialog,
                            savedCase,
                            notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }
    }
}
