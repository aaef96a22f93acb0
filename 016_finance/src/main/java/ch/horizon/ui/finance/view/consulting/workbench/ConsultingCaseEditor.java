/*
 * Edits the name and description of a consulting case inside a workbench, using a
 * FinancialPlanForm in editor mode, a pair of tabs that switch between the workflow and edit
 * modes, and a boolean signal that drives the editor layout's visibility. open() fills a fresh
 * FinancialPlan from the selected case and switches editing on. The form's save and delete events
 * call the service, then finish() switches editing off and reselects the workflow tab before the
 * saved or delete callback runs. Closing, switching back to the workflow tab and router navigation
 * all pass through guard(), which asks for confirmation only while editing with a dirty form.
 */
package ch.horizon.ui.finance.view.consulting.workbench;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.workbench.WorkbenchEditorLayout;
import ch.horizon.ui.base.workbench.WorkbenchSupportingSection;
import ch.horizon.ui.base.workbench.WorkbenchViewSwitcher;
import ch.horizon.ui.finance.form.plan.FinancialPlanForm;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitCase;
import ch.horizon.ui.finance.service.consulting.ConsultingCockpitService;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.component.tabs.Tab;
import com.vaadin.flow.component.tabs.Tabs;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.local.ValueSignal;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class ConsultingCaseEditor {

    /**
     * Starts false, so the editor layout stays hidden until open() is called.
     */
    private final ValueSignal<Boolean> editing = new ValueSignal<>(false);
    private final FinancialPlanForm form = new FinancialPlanForm(true);
    private final WorkbenchEditorLayout layout;
    private final Tabs modes;
    private final Tab workflowTab = new Tab();
    private final Tab editTab = new Tab();
    private final WorkbenchSupportingSection modeSection;
    private final Function<String, String> text;
    private final Runnable close;
    /**
     * These stay null until bindPanels() is called; finish() skips reinserting the mode section
     * while owner is null.
     */
    private Div workflow;
    private VerticalLayout owner;

    public ConsultingCaseEditor(Function<String, String> text,
                                ConsultingCockpitService service,
                                Supplier<ConsultingCockpitCase> selection,
                                Consumer<ConsultingCockpitCase> saved,
                                Runnable close) {
        // Uses a no-op delete callback for callers that need no notification after deletion.
        this(text, service, selection, saved, close, item -> {
        });
    }

    public ConsultingCaseEditor(Function<String, String> text,
                                ConsultingCockpitService service,
                                Supplier<ConsultingCockpitCase> selection,
                                Consumer<ConsultingCockpitCase> saved,
                                Runnable close,
                                Consumer<ConsultingCockpitCase> delete) {
        this.text = text;
        this.close = close;
        form.configureWorkbenchEditor();
        // The cast relies on configureWorkbenchEditor() having made the editor component a
        // WorkbenchEditorLayout; otherwise a ClassCastException is thrown here.
        layout = (WorkbenchEditorLayout) form.getEditorComponent();
        layout.addClassName("consulting-case-editor");
        layout.bindVisible(editing.asReadonly());
        form.addListener(BaseEntityForm.CloseEvent.class, event -> requestClose());
        // A blocked deletion is rethrown as a BusinessValidationException carrying the
        // blocked-notification key. In that case finish() and the delete callback are skipped and
        // the editor stays open. The callback receives the current selection rather than the form
        // entity.
        form.addListener(BaseEntityForm.DeleteEvent.class, event -> {
            try {
                service.deleteEmptyCase(((FinancialPlan) form.getEntity()).getId());
            } catch (ConsultingCockpitService.CaseDeletionBlockedException exception) {
                throw new BusinessValidationException("#consulting.cockpit.view.delete.notification.blocked");
            }
            finish();
            delete.accept(selection.get());
        });
        // Chooses create when the entity has no id and update otherwise, and passes the service's
        // returned case to the saved callback only after finish() has switched editing off.
        form.addListener(BaseEntityForm.SaveEvent.class, event -> {
            FinancialPlan input = (FinancialPlan) form.getEntity();
            ConsultingCockpitCase result = input.getId() == null
                    ? service.createCase(input.getName(), input.getDescription())
                    : service.updateCase(input.getId(), input.getName(), input.getDescription());
            finish();
            saved.accept(result);
        });
        modes = new Tabs(workflowTab, editTab);
        modes.addSelectedChangeListener(event -> {
            // Programmatic setSelectedIndex calls from open() and finish() also fire this
            // listener; ignoring them keeps those calls from recursing into open or close.
            if (!event.isFromClient()) {
                return;
            }
            boolean requestedEditing = event.getSelectedTab() == editTab;
            // Keep the current mode selected until the switch has actually happened
            modes.setSelectedIndex(editing.peek() ? 1 : 0);
            if (requestedEditing && !editing.peek()) {
                open(selection.get());
            }
            else if (!requestedEditing && editing.peek()) {
                requestClose();
            }
        });
        // In demo mode the edit tab cannot be selected at all, which complements the write check
        // in open().
        editTab.setEnabled(!DemoAccess.isDemo());
        modeSection = WorkbenchViewSwitcher.create(modes);
        translate();
    }

    public Signal<Boolean> editingSignal() {
        return editing.asReadonly();
    }

    public WorkbenchEditorLayout layout() {
        return layout;
    }

    public WorkbenchSupportingSection modeSection() {
        return modeSection;
    }

    /**
     * The random UUID suffix keeps the ids unique when more than one editor is on a page. The ids
     * are assigned before they are read, so the orElseThrow() calls below find a value, and they
     * link each tab to its panel through aria-controls and aria-labelledby.
     */
    public void bindPanels(Div workflow, VerticalLayout owner) {
        this.workflow = workflow;
        this.owner = owner;
        String identity = UUID.randomUUID().toString();
        workflowTab.setId("consulting-workflow-tab-" + identity);
        editTab.setId("consulting-edit-tab-" + identity);
        workflow.setId("consulting-workflow-panel-" + identity);
        layout.setId("consulting-edit-panel-" + identity);
        workflowTab.getElement().setAttribute("aria-controls", workflow.getId().orElseThrow());
        editTab.getElement().setAttribute("aria-controls", layout.getId().orElseThrow());
        workflow.getElement().setAttribute("role", "tabpanel");
        workflow.getElement().setAttribute("aria-labelledby", workflowTab.getId().orElseThrow());
        layout.getElement().setAttribute("role", "tabpanel");
        layout.getElement().setAttribute("aria-labelledby", editTab.getId().orElseThrow());
    }

    /**
     * Runs the write check before touching the form, so a refused call changes no state. A null
     * item starts a new plan with no id, which the save handler later routes to createCase.
     */
    public void open(ConsultingCockpitCase item) {
        DemoAccess.checkWriteAllowed();
        FinancialPlan input = new FinancialPlan();
        if (item != null) {
            input.setId(item.financialPlanId());
            input.setName(item.financialPlanName());
            input.setDescription(item.financialPlanDescription());
        }
        // Passes true only when a new case is being created.
        form.setMode(item == null);
        form.setEntity(input);
        editing.set(true);
        modes.setSelectedIndex(1);
        form.resetEditorScrollPosition();
        form.focusPrimaryField();
    }

    /**
     * Called by the constructor and safe to call again to relabel the form, the tabs and the tab
     * list's aria-label.
     */
    public void translate() {
        form.translate();
        workflowTab.setLabel(text.apply("mode.workflow"));
        editTab.setLabel(text.apply("mode.edit"));
        modes.getElement().setAttribute("aria-label", text.apply("mode.title"));
    }

    /**
     * Closes through the same unsaved-changes guard as navigation, then runs the close callback.
     */
    public void requestClose() {
        requestLeave(close);
    }

    /**
     * Runs finish() and then the action if there are no changes or the user chooses discard;
     * cancelling the dialog leaves the editor open and skips the action.
     */
    public void requestLeave(Runnable action) {
        guard(() -> {
            finish();
            action.run();
        }, () -> {
        });
    }

    /**
     * Postpones navigation only when there are unsaved changes. Without changes navigation
     * continues immediately and finish() is not called, so the editing state is left as it was.
     */
    public void beforeLeave(BeforeLeaveEvent event) {
        if (hasChanges()) {
            BeforeLeaveEvent.ContinueNavigationAction navigation = event.postpone();
            guard(() -> {
                finish();
                navigation.proceed();
            }, navigation::cancel);
        }
    }

    /**
     * Runs proceed directly when nothing is dirty. Otherwise the dialog calls proceed on discard
     * and cancelNavigation on cancel.
     */
    private void guard(Runnable proceed, Runnable cancelNavigation) {
        if (!hasChanges()) {
            proceed.run();
            return;
        }
        new ConfirmDialog(
                text.apply("#global.dialog.confirm.unsaved.title"),
                text.apply("#global.dialog.confirm.unsaved.message"),
                text.apply("#global.button.discard"),
                text.apply("create.cancel"),
                proceed,
                cancelNavigation
        ).withBalancedChrome(true).open();
    }

    private boolean hasChanges() {
        // A dirty form counts only while editing, so leftover form state after finish() never
        // triggers the dialog.
        return editing.peek() && form.getState().isDirty();
    }

    /**
     * Closes the editor without confirmation and without calling any callback, for a deletion that
     * has already been handled elsewhere.
     */
    public void closeAfterDelete() {
        finish();
    }

    private void finish() {
        editing.set(false);
        modes.setSelectedIndex(0);
        if (owner != null) {
            // Inserts the mode section at the index the workflow panel currently has among owner's
            // children.
            owner.addComponentAtIndex(owner.getChildren().toList().indexOf(workflow), modeSection);
        }
    }
}
