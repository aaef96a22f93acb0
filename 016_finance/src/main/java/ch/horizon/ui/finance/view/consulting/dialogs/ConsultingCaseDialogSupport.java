/*
 * Builds and wires the dialogs for creating, editing and deleting consulting cases, plus the
 * dialog that copies a case's active projection into a named proposal. Callers get a Handler or
 * ProposalHandler from the static factories, either from a Chrome whose dialog, button and footer
 * methods are passed in as method references, or from those factories directly. A handler creates
 * the modal, save button and footer, then hands off to the static helpers, which build the fields,
 * attach the click listener, add the form and open the dialog. Saving runs the injected creator or
 * updater, then a DialogSaveCompletion that receives the modal, the saved case and a message key.
 */
package ch.horizon.ui.finance.view.consulting.dialogs;

import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Paragraph;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.textfield.TextArea;
import com.vaadin.flow.component.textfield.TextField;

import java.io.Serializable;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.LongConsumer;
import java.util.function.Predicate;

/**
 * Static helpers and nested types only; the private constructor prevents instances.
 */
public final class ConsultingCaseDialogSupport {
    private ConsultingCaseDialogSupport() {
    }

    /**
     * Adapts a Chrome into the three factory interfaces through method references, so the
     * handler's dialog, save button and footer all come from that Chrome. Every other callback is
     * passed through unchanged.
     */
    public static Handler handler(
        ConsultingDialogChromeSupport.Chrome dialogChrome,
        Function<String, String> text,
        CaseCreator createCase,
        CaseUpdater updateCase,
        LongConsumer deleteEmptyCase,
        Runnable clearFilters,
        DialogSaveCompletion completeDialogSave,
        Runnable selectDeletedFallback,
        Runnable showDeleteBlockedError
    ) {
        return handler(
                dialogChrome::dialog,
                dialogChrome::primaryButton,
                dialogChrome::addFooter,
                text,
                createCase,
                updateCase,
                deleteEmptyCase,
                clearFilters,
                completeDialogSave,
                selectDeletedFallback,
                showDeleteBlockedError
        );
    }

    /**
     * Only wraps the arguments in a Handler. None of the callbacks runs until a dialog is opened
     * or a confirm action fires.
     */
    public static Handler handler(
        DialogFactory dialog,
        PrimaryButtonFactory primaryButton,
        FooterConfigurer addFooter,
        Function<String, String> text,
        CaseCreator createCase,
        CaseUpdater updateCase,
        LongConsumer deleteEmptyCase,
        Runnable clearFilters,
        DialogSaveCompletion completeDialogSave,
        Runnable selectDeletedFallback,
        Runnable showDeleteBlockedError
    ) {
        return new Handler(
                dialog,
                primaryButton,
                addFooter,
                text,
                createCase,
                updateCase,
                deleteEmptyCase,
                clearFilters,
                completeDialogSave,
                selectDeletedFallback,
                showDeleteBlockedError
        );
    }

    /**
     * Needs no primary-button factory, because proposalSubmit builds its own button through
     * ConsultingDialogChromeSupport.primaryButton.
     */
    public static ProposalHandler proposalHandler(
        ConsultingDialogChromeSupport.Chrome dialogChrome,
        Function<String, String> text,
        Function<ConsultingCockpitCase, String> defaultProposalName,
        ProposalCreator createProjection,
        DialogSaveCompletion completeDialogSave,
        Predicate<ConsultingCockpitCase> hasActiveProjection
    ) {
        return proposalHandler(
                dialogChrome::dialog,
                dialogChrome::addFooter,
                text,
                defaultProposalName,
                createProjection,
                completeDialogSave,
                hasActiveProjection
        );
    }

    public static ProposalHandler proposalHandler(
        DialogFactory dialog,
        FooterConfigurer addFooter,
        Function<String, String> text,
        Function<ConsultingCockpitCase, String> defaultProposalName,
        ProposalCreator createProjection,
        DialogSaveCompletion completeDialogSave,
        Predicate<ConsultingCockpitCase> hasActiveProjection
    ) {
        return new ProposalHandler(
                dialog,
                addFooter,
                text,
                defaultProposalName,
                createProjection,
                completeDialogSave,
                hasActiveProjection
        );
    }

    /**
     * Field labels come from the text lookup by key. Stored values are prefilled only when
     * existing is true and the value is non-null, so a missing name or description leaves the
     * field at its empty default. When existing is false, item may be null, and the &&
     * short-circuit keeps item from being dereferenced.
     */
    public static CaseFields createCaseFields(ConsultingCockpitCase item, boolean existing, Function<String, String> text) {
        TextField nameField = new TextField(text.apply("create.name"));
        nameField.setRequiredIndicatorVisible(true);
        nameField.setWidthFull();
        if (existing && item.financialPlanName() != null) {
            nameField.setValue(item.financialPlanName());
        }

        TextArea descriptionField = new TextArea(text.apply("create.description"));
        descriptionField.setWidthFull();
        descriptionField.setMinHeight("8rem");
        if (existing && item.financialPlanDescription() != null) {
            descriptionField.setValue(item.financialPlanDescription());
        }
        return new CaseFields(nameField, descriptionField);
    }

    /**
     * The name is prefilled with the supplied default, so the user can submit it unchanged. The
     * paragraph is the explanatory copy shown above the name.
     */
    public static ProposalFields createProposalFields(String defaultProposalName, Function<String, String> text) {
        TextField proposalNameField = new TextField(text.apply("proposal.name"));
        proposalNameField.setRequiredIndicatorVisible(true);
        proposalNameField.setWidthFull();
        proposalNameField.setValue(defaultProposalName);

        Paragraph copy = new Paragraph(text.apply("proposal.copy"));
        copy.addClassName("consulting-muted-copy");
        return new ProposalFields(proposalNameField, copy);
    }

    public static VerticalLayout caseForm(CaseFields fields) {
        return form(fields.name(), fields.description());
    }

    /**
     * A null item means create and a non-null item means edit; that choice decides both the
     * prefilling and which service callback the save listener calls. The save button is expected
     * to be already placed in the dialog, since this method only attaches its listener.
     */
    public static void configureAndOpenCaseDialog(
            ConsultingCockpitCase item,
            Dialog dialog,
            Button save,
            Function<String, String> text,
            CaseCreator createCase,
            CaseUpdater updateCase,
            Runnable clearFilters,
            Consumer<ConsultingCockpitCase> completeDialogSave) {
        boolean existing = item != null;
        CaseFields fields = createCaseFields(item, existing, text);
        VerticalLayout form = caseForm(fields);
        // The intersection cast makes the lambda Serializable, which Vaadin needs so the listener
        // can be stored with a serialized session.
        save.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // A null value is treated as empty and the rest is trimmed. For example, "  Plan A "
            // is saved as "Plan A", and "   " becomes "" and is rejected below.
            String name = fields.name().getValue() != null ? fields.name().getValue().trim() : "";
            // A blank name marks the field invalid, shows the localized message and returns before
            // any service call. The dialog stays open for correction.
            if (name.isBlank()) {
                fields.name().setInvalid(true);
                fields.name().setErrorMessage(text.apply("create.validation.name-required"));
                return;
            }

            // An edit sends the stored financialPlanId to the updater, while a create passes only
            // name and description. The description is passed as entered, untrimmed.
            ConsultingCockpitCase saved = existing
                    ? updateCase.update(item.financialPlanId(), name, fields.description().getValue())
                    : createCase.create(name, fields.description().getValue());
            // Filters are cleared only after a create, never after an edit.
            if (!existing) {
                clearFilters.run();
            }
            // This method never closes the dialog. Closing it and any notification are left to the
            // completion callback, which gets the case returned by the service.
            completeDialogSave.accept(saved);
        });
        // The listener is attached before the dialog opens. The name field is focused only after
        // opening, so focus lands inside the visible dialog.
        dialog.add(form);
        dialog.open();
        fields.name().focus();
    }

    public static VerticalLayout proposalForm(ProposalFields fields) {
        return form(fields.copy(), fields.name());
    }

    /**
     * Returns whatever the shared requireValue check reports for the name field, using the
     * proposal-specific error key.
     */
    public static boolean validateProposal(ProposalFields fields, Function<String, String> text) {
        return ConsultingDialogValidationSupport.requireValue(fields.name(), "proposal.validation.name-required", text);
    }

    /**
     * Returns the button rather than adding it, so the caller decides where it goes.
     * openProposalDialog puts it in the footer.
     */
    public static Button proposalSubmit(
            ConsultingCockpitCase item,
            ProposalFields fields,
            ProposalCreator createProjection,
            Function<String, String> text,
            BiConsumer<ConsultingCockpitCase, String> completeDialogSave) {
        Button submit = ConsultingDialogChromeSupport.primaryButton("proposal.submit", VaadinIcon.COPY, text);
        submit.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            if (!validateProposal(fields, text)) {
                return;
            }
            // The trimmed name and the case's activeProjectionId are the only inputs passed to the
            // projection creator.
            String name = fields.name().getValue().trim();
            ConsultingCockpitCase saved = createProjection.create(item.activeProjectionId(), name);
            // The success key is always "proposal.notification.success" and is handed to the
            // completion with the saved case.
            completeDialogSave.accept(saved, "proposal.notification.success");
        });
        return submit;
    }

    /**
     * The steps run in this order: build the fields, build the form, build the submit button, add
     * the form, place the footer button, open, then focus the name.
     */
    public static void openProposalDialog(
            ConsultingCockpitCase item,
            Dialog dialog,
            String defaultProposalName,
            Function<String, String> text,
            ProposalCreator createProjection,
            BiConsumer<ConsultingCockpitCase, String> completeDialogSave,
            Consumer<Button> addFooter) {
        ProposalFields fields = createProposalFields(defaultProposalName, text);
        VerticalLayout form = proposalForm(fields);
        Button submit = proposalSubmit(item, fields, createProjection, text, completeDialogSave);

        dialog.add(form);
        addFooter.accept(submit);
        dialog.open();
        fields.name().focus();
    }

    /**
     * Returns the confirm dialog without opening it. On confirm, the case is deleted by
     * financialPlanId and then the fallback selection runs. If the service throws
     * CaseDeletionBlockedException, the fallback is skipped and only the blocked-deletion error
     * runs. Any other exception propagates.
     */
    public static Dialog deleteConfirm(
            ConsultingCockpitCase item,
            LongConsumer deleteEmptyCase,
            Function<String, String> text,
            Runnable selectDeletedFallback,
            Runnable showDeleteBlockedError) {
        return ConsultingDialogChromeSupport.confirmDialog(
                "delete.dialog.title",
                "delete.dialog.message",
                "delete.confirm",
                "delete.cancel",
                text,
                () -> {
                    try {
                        deleteEmptyCase.accept(item.financialPlanId());
                        selectDeletedFallback.run();
                    } catch (ConsultingCockpitService.CaseDeletionBlockedException exception) {
                        showDeleteBlockedError.run();
                    }
                }
        );
    }

    /**
     * Shared form layout: no padding, spacing on, full width. Components appear in argument order,
     * which is why proposalForm shows the copy above the name.
     */
    private static VerticalLayout form(Component... components) {
        VerticalLayout form = new VerticalLayout(components);
        form.setPadding(false);
        form.setSpacing(true);
        form.setWidthFull();
        return form;
    }

    /**
     * Service-facing callbacks. Each returns the resulting case so the completion step can work
     * with the persisted state.
     */
    @FunctionalInterface
    public interface CaseCreator {
        ConsultingCockpitCase create(String name, String description);
    }

    @FunctionalInterface
    public interface CaseUpdater {
        ConsultingCockpitCase update(Long financialPlanId, String name, String description);
    }

    @FunctionalInterface
    public interface ProposalCreator {
        ConsultingCockpitCase create(Long activeProjectionId, String name);
    }

    /**
     * These three factories match the Chrome methods referenced in the Chrome-based overloads, so
     * either source of dialog chrome can be used.
     */
    @FunctionalInterface
    public interface DialogFactory {
        Dialog create(String titleKey, ConsultingDialogChromeSupport.Width width);
    }

    @FunctionalInterface
    public interface PrimaryButtonFactory {
        Button create(String textKey, VaadinIcon icon);
    }

    @FunctionalInterface
    public interface FooterConfigurer {
        void configure(Dialog dialog, Button primaryButton);
    }

    /**
     * Carries the two inputs together, so the save listener reads exactly the fields that were
     * added to the form.
     */
    public record CaseFields(TextField name, TextArea description) {
    }

    public record ProposalFields(TextField name, Paragraph copy) {
    }

    /**
     * All callbacks are final and fixed at construction. The only mutable state is the optional
     * inline editor, which redirects create and edit requests.
     */
    public static final class Handler {
        private final DialogFactory dialog;
        private final PrimaryButtonFactory primaryButton;
        private final FooterConfigurer addFooter;
        private final Function<String, String> text;
        private final CaseCreator createCase;
        private final CaseUpdater updateCase;
        private final LongConsumer deleteEmptyCase;
        private final Runnable clearFilters;
        private final DialogSaveCompletion completeDialogSave;
        private final Runnable selectDeletedFallback;
        private final Runnable showDeleteBlockedError;
        /**
         * When non-null, create and edit requests go to this consumer instead of opening a modal;
         * a null argument means create.
         */
        private Consumer<ConsultingCockpitCase> inlineCaseEditor;

        private Handler(
                DialogFactory dialog,
                PrimaryButtonFactory primaryButton,
                FooterConfigurer addFooter,
                Function<String, String> text,
                CaseCreator createCase,
                CaseUpdater updateCase,
                LongConsumer deleteEmptyCase,
                Runnable clearFilters,
                DialogSaveCompletion completeDialogSave,
                Runnable selectDeletedFallback,
                Runnable showDeleteBlockedError
        ) {
            this.dialog = dialog;
            this.primaryButton = primaryButton;
            this.addFooter = addFooter;
            this.text = text;
            this.createCase = createCase;
            this.updateCase = updateCase;
            this.deleteEmptyCase = deleteEmptyCase;
            this.clearFilters = clearFilters;
            this.completeDialogSave = completeDialogSave;
            this.selectDeletedFallback = selectDeletedFallback;
            this.showDeleteBlockedError = showDeleteBlockedError;
        }

        /**
         * Can be called at any time; a later call replaces the editor, and passing null brings
         * back the modal dialogs.
         */
        public void bindInlineEditor(Consumer<ConsultingCockpitCase> inlineCaseEditor) {
            this.inlineCaseEditor = inlineCaseEditor;
        }

        public void openCreateCaseDialog() {
            openCaseDialog(null);
        }

        public void openEditCaseDialog(ConsultingCockpitCase item) {
            openCaseDialog(item);
        }

        /**
         * Deletion always uses the confirm dialog, even when an inline editor is bound.
         */
        public void openDeleteCaseDialog(ConsultingCockpitCase item) {
            ConsultingCaseDialogSupport.deleteConfirm(
                    item,
                    deleteEmptyCase,
                    text,
                    selectDeletedFallback,
                    showDeleteBlockedError
            ).open();
        }

        private void openCaseDialog(ConsultingCockpitCase item) {
            // The inline editor takes priority, and no dialog, button or footer is created in that
            // case.
            if (inlineCaseEditor != null) {
                inlineCaseEditor.accept(item);
                return;
            }

            boolean existing = item != null;
            // Every key depends on whether item is null. For example, a null item gives
            // "create.dialog.title", "create.submit" and "create.notification.success", while a
            // case gives the matching "edit." keys.
            Dialog modal = dialog.create(
                    existing ? "edit.dialog.title" : "create.dialog.title",
                    ConsultingDialogChromeSupport.Width.SM
            );
            Button save = primaryButton.create(existing ? "edit.submit" : "create.submit", VaadinIcon.CHECK);
            // The footer is set up before configureAndOpenCaseDialog adds the form and opens the
            // modal.
            addFooter.configure(modal, save);
            // The completion lambda captures this modal and the success key, adapting the
            // three-argument DialogSaveCompletion to the one-argument consumer the helper expects.
            ConsultingCaseDialogSupport.configureAndOpenCaseDialog(
                    item,
                    modal,
                    save,
                    text,
                    createCase,
                    updateCase,
                    clearFilters,
                    saved -> completeDialogSave.complete(
                            modal,
                            saved,
                            existing ? "edit.notification.success" : "create.notification.success"
                    )
            );
        }
    }

    /**
     * Receives the dialog to finish with, the case the service returned, and a message key for the
     * success notice.
     */
    @FunctionalInterface
    public interface DialogSaveCompletion {
        void complete(Dialog dialog, ConsultingCockpitCase saved, String successKey);
    }

    /**
     * Immutable; it holds only the callbacks needed to open the proposal dialog.
     */
    public static final class ProposalHandler {
        private final DialogFactory dialog;
        private final FooterConfigurer addFooter;
        private final Function<String, String> text;
        private final Function<ConsultingCockpitCase, String> defaultProposalName;
        private final ProposalCreator createProjection;
        private final DialogSaveCompletion completeDialogSave;
        private final Predicate<ConsultingCockpitCase> hasActiveProjection;

        private ProposalHandler(
                DialogFactory dialog,
                FooterConfigurer addFooter,
                Function<String, String> text,
                Function<ConsultingCockpitCase, String> defaultProposalName,
                ProposalCreator createProjection,
                DialogSaveCompletion completeDialogSave,
                Predicate<ConsultingCockpitCase> hasActiveProjection
        ) {
            this.dialog = dialog;
            this.addFooter = addFooter;
            this.text = text;
            this.defaultProposalName = defaultProposalName;
            this.createProjection = createProjection;
            this.completeDialogSave = completeDialogSave;
            this.hasActiveProjection = hasActiveProjection;
        }

        public void openCreateProposalDialog(ConsultingCockpitCase item) {
            // A case without an active projection is ignored here: no dialog is created and
            // nothing else happens.
            if (!hasActiveProjection.test(item)) {
                return;
            }
            Dialog modal = dialog.create("proposal.dialog.title", ConsultingDialogChromeSupport.Width.SM);
            // The two lambdas bind this modal into the BiConsumer and Consumer that
            // openProposalDialog expects. The success key comes from proposalSubmit.
            ConsultingCaseDialogSupport.openProposalDialog(
                    item,
                    modal,
                    defaultProposalName.apply(item),
                    text,
                    createProjection,
                    (saved, successKey) -> completeDialogSave.complete(modal, saved, successKey),
                    submit -> addFooter.configure(modal, submit)
            );
        }
    }
}
