/*
 * Builds the Vaadin dialogs for one portfolio member of a consulting case's active projection:
 * editing the member, confirming its removal, and toggling it as the primary cash member. Static
 * helpers create prefilled fields, lay them out, and attach a submit button. On click, the button
 * passes the current field values to an injected updater and hands the returned case, with a
 * notification key, to a completion callback. The handler overloads all funnel into the
 * nine-argument one, which builds a Handler holding these callbacks. Handler then runs each action
 * for a given case and member.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.ui.base.util.FormatUtil;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.BigDecimalField;
import com.vaadin.flow.component.textfield.IntegerField;

import java.math.BigDecimal;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;

public final class ConsultingPortfolioDialogSupport {

    /**
     * Private so the class is used only through its static members.
     */
    private ConsultingPortfolioDialogSupport() {
    }

    /**
     * Adapts a Chrome object: its dialog and addFooter method references become the dialog factory
     * and footer configurer, and the rest is delegated unchanged.
     */
    public static Handler handler(
            ConsultingDialogChromeSupport.Chrome chrome,
            Function<String, String> labelResolver,
            ProjectionPortfolioUpdater saveMember,
            BiFunction<Long, Long, ConsultingCockpitCase> removeMember,
            BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
        return handler(
                chrome::dialog,
                chrome::addFooter,
                labelResolver,
                saveMember,
                removeMember,
                setPrimaryCashMember,
                saveCompletion,
                caseUpdateCompletion);
    }

    /**
     * Supplies Dialog::open as the opener, so openRemoveDialog opens the confirmation directly.
     */
    public static Handler handler(
            ConsultingCaseDialogSupport.DialogFactory dialogFactory,
            ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Function<String, String> labelResolver,
            ProjectionPortfolioUpdater saveMember,
            BiFunction<Long, Long, ConsultingCockpitCase> removeMember,
            BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
        return handler(dialogFactory, footerConfigurer, labelResolver, saveMember, removeMember, setPrimaryCashMember, saveCompletion, caseUpdateCompletion, Dialog::open);
    }

    /**
     * Every other overload ends here; dialogOpener is used only by Handler.openRemoveDialog to
     * show the remove confirmation.
     */
    public static Handler handler(
            ConsultingCaseDialogSupport.DialogFactory dialogFactory,
            ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
            Function<String, String> labelResolver,
            ProjectionPortfolioUpdater saveMember,
            BiFunction<Long, Long, ConsultingCockpitCase> removeMember,
            BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember,
            ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion,
            Consumer<Dialog> dialogOpener) {
        return new Handler(dialogFactory, footerConfigurer, labelResolver, saveMember, removeMember, setPrimaryCashMember, saveCompletion, caseUpdateCompletion, dialogOpener);
    }

    /**
     * Each field starts with the member's current value. Owner choices are limited to the case's
     * involvedPersonas, and the clear button lets the owner be emptied, which memberSubmit then
     * sends as a null owner id.
     */
    public static PortfolioFields createFields(
            ConsultingCockpitCase consultingCase,
            ProjectionPortfolio member,
            Function<String, String> labelResolver) {
        ComboBox<Persona> owner = new ComboBox<>(labelResolver.apply("assets.form.owner"));
        owner.setItems(consultingCase.involvedPersonas());
        // The intersection cast makes the lambda Serializable along with the component that stores
        // it.
        owner.setItemLabelGenerator((ItemLabelGenerator<Persona> & java.io.Serializable) persona -> persona.getLabel());
        owner.setClearButtonVisible(true);
        owner.setValue(member.getPersona());
        owner.setWidthFull();

        BigDecimalField manualOverrideValue = new BigDecimalField(labelResolver.apply("assets.form.manual-value"));
        // The Swiss locale sets how decimal and grouping separators are shown and parsed in this
        // amount field.
        manualOverrideValue.setLocale(FormatUtil.getSwissLocale());
        manualOverrideValue.setValue(member.getManualOverrideValue());
        manualOverrideValue.setWidthFull();

        IntegerField withdrawalPriority = priorityField(
                labelResolver.apply("assets.form.withdrawal-priority"),
                member.getWithdrawalPriority());
        IntegerField investmentPriority = priorityField(
                labelResolver.apply("assets.form.investment-priority"),
                member.getInvestmentPriority());

        return new PortfolioFields(owner, manualOverrideValue, withdrawalPriority, investmentPriority);
    }

    /**
     * Stacks owner, manual value and a row holding both priority fields; padding is turned off on
     * both layouts.
     */
    public static VerticalLayout form(PortfolioFields fields) {
        HorizontalLayout priorityRow = new HorizontalLayout(fields.withdrawalPriority(), fields.investmentPriority());
        priorityRow.setWidthFull();
        priorityRow.setPadding(false);
        priorityRow.addClassName("consulting-flex-wrap");
        VerticalLayout form = new VerticalLayout(fields.owner(), fields.manualOverrideValue(), priorityRow);
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Keys are the focus names callers pass as focusField; "persona" selects the owner combo.
     * Map.of builds an immutable map and would reject null values, which cannot occur here because
     * createFields always creates all four fields.
     */
    public static Map<String, Component> focusFields(PortfolioFields fields) {
        return Map.of(
                "persona", fields.owner(),
                "manualOverrideValue", fields.manualOverrideValue(),
                "withdrawalPriority", fields.withdrawalPriority(),
                "investmentPriority", fields.investmentPriority());
    }

    /**
     * Order matters: the form is added and the submit button handed to the footer configurer
     * before the dialog opens, and focus is requested only after open. The owner combo is passed
     * along with the map of named fields.
     */
    public static void openMemberDialog(
            ConsultingCockpitCase consultingCase,
            ProjectionPortfolio member,
            Dialog dialog,
            String focusField,
            Function<String, String> labelResolver,
            ProjectionPortfolioUpdater saveMember,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion,
            Consumer<Button> footerConfigurer) {
        PortfolioFields fields = createFields(consultingCase, member, labelResolver);
        VerticalLayout form = form(fields);
        Button submit = memberSubmit(consultingCase, member, fields, saveMember, labelResolver, caseUpdateCompletion);

        dialog.add(form);
        footerConfigurer.accept(submit);
        dialog.open();
        ConsultingDialogLifecycleSupport.focusField(focusField, fields.owner(), focusFields(fields));
    }

    /**
     * The listener reads the fields when clicked, not when the button is built, so edits made in
     * the dialog are what get saved. Empty fields reach the updater as nulls unchanged.
     */
    public static Button memberSubmit(
            ConsultingCockpitCase consultingCase,
            ProjectionPortfolio member,
            PortfolioFields fields,
            ProjectionPortfolioUpdater saveMember,
            Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
        Button submit = ConsultingDialogChromeSupport.primaryButton("assets.edit.submit", VaadinIcon.CHECK, labelResolver);
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & java.io.Serializable) event -> {
            // A cleared owner yields a null id instead of calling getId on null.
            Long ownerId = fields.owner().getValue() != null ? fields.owner().getValue().getId() : null;
            ConsultingCockpitCase updatedCase = saveMember.update(
                    consultingCase.activeProjectionId(),
                    member.getId(),
                    ownerId,
                    fields.manualOverrideValue().getValue(),
                    fields.withdrawalPriority().getValue(),
                    fields.investmentPriority().getValue());
            // The updater's returned case, not the original, is handed on so the caller sees the
            // saved state.
            caseUpdateCompletion.accept(updatedCase, "assets.notification.updated");
        });
        return submit;
    }

    /**
     * Only builds the confirmation; opening it is left to the caller. The removal and its
     * completion run only when the confirm action fires.
     */
    public static Dialog removeConfirm(
            ConsultingCockpitCase consultingCase,
            ProjectionPortfolio member,
            BiFunction<Long, Long, ConsultingCockpitCase> removeMember,
            Function<String, String> labelResolver,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
        return ConsultingDialogChromeSupport.confirmDialog(
                "assets.remove.dialog.title",
                "assets.remove.dialog.message",
                "assets.remove.confirm",
                "delete.cancel",
                labelResolver,
                () -> {
                    ConsultingCockpitCase updatedCase = removeMember.apply(consultingCase.activeProjectionId(), member.getId());
                    caseUpdateCompletion.accept(updatedCase, "assets.notification.removed");
                });
    }

    /**
     * Toggles the primary cash member of the active projection.
     */
    public static void setPrimaryCashMember(
            ConsultingCockpitCase consultingCase,
            ProjectionPortfolio member,
            BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember,
            BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
        // equals compares the Long values rather than object identity; member.getId() must not be
        // null here.
        ConsultingCockpitCase updatedCase = setPrimaryCashMember.apply(
                consultingCase.activeProjectionId(),
                member.getId().equals(consultingCase.primaryCashMemberId()) ? null : member.getId());
        caseUpdateCompletion.accept(updatedCase, "assets.notification.primary-updated");
    }

    /**
     * Returns an empty string for a null portfolio and shows "-" when the type is missing.
     * Otherwise it joins the name and the resolved type label with " · ", for example a portfolio
     * named Growth becomes "Growth · " followed by its type label.
     */
    public static String portfolioLabel(Portfolio portfolio, Function<PortfolioType, String> typeLabelResolver) {
        if (portfolio == null) {
            return "";
        }
        String type = portfolio.getType() != null
                ? typeLabelResolver.apply(portfolio.getType())
                : "-";
        return portfolio.getName() + " · " + type;
    }

    /**
     * Unlike portfolioLabel, shows only the name and returns an empty string when either the
     * member or its portfolio is null.
     */
    public static String projectionPortfolioLabel(ProjectionPortfolio member) {
        if (member == null || member.getPortfolio() == null) {
            return "";
        }
        return member.getPortfolio().getName();
    }

    /**
     * The field has a minimum of 1 and no maximum; a null value leaves it empty.
     */
    private static IntegerField priorityField(String label, Integer value) {
        IntegerField field = new IntegerField(label);
        field.setMin(1);
        field.setValue(value);
        field.setWidthFull();
        return field;
    }

    /**
     * Callback that saves the edited member. Its arguments follow the order of the form's fields,
     * and it returns the updated case.
     */
    @FunctionalInterface
    public interface ProjectionPortfolioUpdater {
        ConsultingCockpitCase update(
                Long activeProjectionId,
                Long memberId,
                Long ownerId,
                BigDecimal manualOverrideValue,
                Integer withdrawalPriority,
                Integer investmentPriority);
    }

    /**
     * Keeps the same four component instances together so createFields, form, focusFields and
     * memberSubmit all work on one set.
     */
    public record PortfolioFields(
            ComboBox<Persona> owner,
            BigDecimalField manualOverrideValue,
            IntegerField withdrawalPriority,
            IntegerField investmentPriority) {
    }

    /**
     * Alternative editor that, once registered on a Handler, replaces the built-in edit dialog.
     */
    @FunctionalInterface
    public interface FullEditor {
        void open(ConsultingCockpitCase consultingCase, ProjectionPortfolio member, String focusField);
    }

    /**
     * Holds the injected callbacks so callers can act on a member by passing only the case and the
     * member.
     */
    public static final class Handler {
        private final ConsultingCaseDialogSupport.DialogFactory dialogFactory;
        private final ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer;
        private final Function<String, String> labelResolver;
        private final ProjectionPortfolioUpdater saveMember;
        private final BiFunction<Long, Long, ConsultingCockpitCase> removeMember;
        private final BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember;
        private final ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion;
        /**
         * Not final so useCaseUpdateCompletion can replace it. setPrimaryCashMember and
         * openRemoveDialog read it at call time, while the built-in edit dialog goes through
         * saveCompletion instead.
         */
        private BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion;
        private final Consumer<Dialog> dialogOpener;
        /**
         * Null until useFullEditor is called; while null, openMemberDialog builds its own dialog.
         */
        private FullEditor fullEditor;

        /**
         * Affects only calls made after the swap; a remove dialog that is already built keeps the
         * callback it was given.
         */
        public void useCaseUpdateCompletion(BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion) {
            this.caseUpdateCompletion = caseUpdateCompletion;
        }

        public void useFullEditor(FullEditor fullEditor) {
            this.fullEditor = fullEditor;
        }

        private Handler(
                ConsultingCaseDialogSupport.DialogFactory dialogFactory,
                ConsultingCaseDialogSupport.FooterConfigurer footerConfigurer,
                Function<String, String> labelResolver,
                ProjectionPortfolioUpdater saveMember,
                BiFunction<Long, Long, ConsultingCockpitCase> removeMember,
                BiFunction<Long, Long, ConsultingCockpitCase> setPrimaryCashMember,
                ConsultingCaseDialogSupport.DialogSaveCompletion saveCompletion,
                BiConsumer<ConsultingCockpitCase, String> caseUpdateCompletion,
                Consumer<Dialog> dialogOpener) {
            this.dialogFactory = dialogFactory;
            this.footerConfigurer = footerConfigurer;
            this.labelResolver = labelResolver;
            this.saveMember = saveMember;
            this.removeMember = removeMember;
            this.setPrimaryCashMember = setPrimaryCashMember;
            this.saveCompletion = saveCompletion;
            this.caseUpdateCompletion = caseUpdateCompletion;
            this.dialogOpener = dialogOpener;
        }

        public void setPrimaryCashMember(ConsultingCockpitCase consultingCase, ProjectionPortfolio member) {
            ConsultingPortfolioDialogSupport.setPrimaryCashMember(consultingCase, member, setPrimaryCashMember, caseUpdateCompletion);
        }

        public void openMemberDialog(ConsultingCockpitCase consultingCase, ProjectionPortfolio member) {
            // A null focus field leaves the choice of focused component to the focus helper.
            openMemberDialog(consultingCase, member, null);
        }

        public void openMemberDialog(ConsultingCockpitCase consultingCase, ProjectionPortfolio member, String focusField) {
            // A registered full editor takes over entirely, and nothing else in this method runs.
            if (fullEditor != null) {
                fullEditor.open(consultingCase, member, focusField);
                return;
            }
            // Uses the medium width from the chrome support.
            Dialog dialog = dialogFactory.create("assets.edit.dialog.title", ConsultingDialogChromeSupport.Width.MD);
            // The completion passes the dialog together with the updated case and key to
            // saveCompletion. The footer lambda attaches the submit button to this same dialog.
            ConsultingPortfolioDialogSupport.openMemberDialog(
                    consultingCase,
                    member,
                    dialog,
                    focusField,
                    labelResolver,
                    saveMember,
                    (nextCase, notificationKey) -> saveCompletion.complete(dialog, nextCase, notificationKey),
                    submit -> footerConfigurer.configure(dialog, submit));
        }

        /**
         * Opens through the injected opener and returns the dialog so the caller can keep a
         * reference to it.
         */
        public Dialog openRemoveDialog(ConsultingCockpitCase consultingCase, ProjectionPortfolio member) {
            Dialog dialog = ConsultingPortfolioDialogSupport.removeConfirm(consultingCase, member, removeMember, labelResolver, caseUpdateCompletion);
            dialogOpener.accept(dialog);
            return dialog;
        }
    }
}
