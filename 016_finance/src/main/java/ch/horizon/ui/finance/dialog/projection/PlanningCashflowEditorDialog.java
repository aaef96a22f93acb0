/*
 * Opens a strict-modal editor for one cashflow source of a planning. The static open method loads
 * the planning and a draft through the service and builds in-memory person and portfolio choice
 * lists from the planning. It picks the form that matches the draft's concrete type, opens the
 * dialog and moves focus to the requested field. Saving sends the draft and the version loaded
 * with it to the service, passes the returned projection to the saved callback, and closes without
 * confirmation. A signal effect mirrors the form's dirty state into the guarded dialog, and
 * hasUnsavedChanges reads the same state.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.cashflow.PlanningCashflowEditorService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.form.BaseEntityRelationForm;
import ch.horizon.ui.finance.form.PlanningFieldFocus;
import ch.horizon.ui.finance.form.cashflow.EmploymentIncomeForm;
import ch.horizon.ui.finance.form.cashflow.RecurringStreamForm;
import ch.horizon.ui.finance.form.plan.FinancialGoalForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

/**
 * Focused planning editor for a single cashflow source. The open method picks the form that matches
 * the concrete type of the loaded draft.
 */
public final class PlanningCashflowEditorDialog<T extends AbstractBaseEntity & CashflowSource>
        extends GuardedWorkbenchDialog {
    /**
     * Kept as a field so open can reach the form after construction to move focus, and so
     * hasUnsavedChanges can read its dirty state.
     */
    private final BaseEntityRelationForm<T, Projection> form;

    public static void open(
            final Long planningId,
            final CashflowSource source,
            final String focusField,
            final PlanningCashflowEditorService service,
            final Consumer<Projection> saved) {
        // The loaded data supplies the planning, the draft and a version; all three feed the
        // dialog and the later save.
        final var data = service.load(planningId, source);
        final var p = data.planning();
        // Personas are sorted by label once here. The data provider below filters and pages this
        // fixed list instead of querying again.
        final List<Persona> people = p.getInvolvedPersonas().stream()
                .sorted(Comparator.comparing(Persona::getLabel)).toList();
        // distinct collapses a portfolio used by several members, e.g. two members pointing to the
        // same portfolio yield one entry.
        final List<Portfolio> assets = p.getMembers().stream()
                .map(ProjectionPortfolio::getPortfolio).distinct()
                .sorted(Comparator.comparing(Portfolio::getLabel)).toList();
        // The filter is a case-insensitive substring match on the label, and an absent filter
        // keeps every persona. Fetch and count apply the same predicate, so the size matches the
        // rows fetched: filter "an" over Anna, Jan and Max counts 2 and fetches those two within
        // offset and limit.
        final var persons = DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<Persona, String>) q -> people.stream()
                        .filter(x -> q.getFilter().isEmpty() || x.getLabel().toLowerCase()
                                .contains(q.getFilter().get().toLowerCase()))
                        .skip(q.getOffset())
                        .limit(q.getLimit()),
                (CallbackDataProvider.CountCallback<Persona, String>) q -> (int) people.stream()
                        .filter(x -> q.getFilter().isEmpty() || x.getLabel().toLowerCase()
                                .contains(q.getFilter().get().toLowerCase()))
                        .count());
        // Portfolios ignore the filter text: fetch pages the whole list, and count is always its
        // size.
        final var portfolios = DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<Portfolio, String>) q -> assets.stream()
                        .skip(q.getOffset())
                        .limit(q.getLimit()),
                (CallbackDataProvider.CountCallback<Portfolio, String>) q -> assets.size());

        // Dispatch on the concrete source type of the draft.
        if (data.draft() instanceof final EmploymentIncome income) {
            final PlanningCashflowEditorDialog<EmploymentIncome> dialog =
                    new PlanningCashflowEditorDialog<>(
                            new EmploymentIncomeForm(persons, portfolios), income, data, service, saved);
            // Focus is requested only after the dialog is opened. The form is reached through the
            // PlanningFieldFocus interface to do it.
            dialog.open();
            ((PlanningFieldFocus) dialog.form).focusEditorField(focusField);
        } else if (data.draft() instanceof final RecurringStream stream) {
            final PlanningCashflowEditorDialog<RecurringStream> dialog = new PlanningCashflowEditorDialog<>(
                    new RecurringStreamForm(persons, portfolios), stream, data, service, saved);
            dialog.open();
            ((PlanningFieldFocus) dialog.form).focusEditorField(focusField);
        } else if (data.draft() instanceof final FinancialGoal goal) {
            // A draft of any other type matches none of the three branches, so the method returns
            // without opening anything.
            final PlanningCashflowEditorDialog<FinancialGoal> dialog =
                    new PlanningCashflowEditorDialog<>(
                            new FinancialGoalForm(persons), goal, data, service, saved);
            dialog.open();
            ((PlanningFieldFocus) dialog.form).focusEditorField(focusField);
        }
    }

    /**
     * Creates the content layout so the next constructor can pass it to the superclass and then
     * fill it.
     */
    private PlanningCashflowEditorDialog(
            final BaseEntityRelationForm<T, Projection> form,
            final T draft,
            final PlanningCashflowEditorService.EditorData data,
            final PlanningCashflowEditorService service,
            final Consumer<Projection> saved) {
        this(form, draft, data, service, saved, new VerticalLayout());
    }

    private PlanningCashflowEditorDialog(
            final BaseEntityRelationForm<T, Projection> form,
            final T draft,
            final PlanningCashflowEditorService.EditorData data,
            final PlanningCashflowEditorService service,
            final Consumer<Projection> saved,
            final VerticalLayout content) {
        // The width expression caps the dialog at 64rem and leaves 1rem on each side on narrow
        // screens.
        super(content, "min(64rem, calc(100vw - 2rem))");
        this.form = form;
        // Strict modality blocks interaction with the view underneath while editing.
        setModality(ModalityMode.STRICT);
        form.setEntityRelation(data.planning());
        form.setEntity(draft);
        // A draft without an id counts as new, so setMode gets true; an existing source gets
        // false.
        form.setMode(draft.getId() == null);
        // The form fills the dialog footer with its own buttons, and is given the demo flag.
        form.configureDialogFooter(getFooter(), DemoAccess.isDemo());
        content.setPadding(false);
        // A null label shows as an empty span instead of failing.
        content.add(createRequiredFieldsContext(new Span(draft.getLabel() == null ? "" : draft.getLabel())), form);
        // The title key follows the same type order as open: income, then stream, and anything
        // else falls to goal.
        setHeaderTitle(i18n(draft instanceof EmploymentIncome
                ? "income"
                : draft instanceof RecurringStream ? "stream" : "goal").get());
        form.addListener(BaseEntityForm.CloseEvent.class, (ComponentEventListener<BaseEntityForm.CloseEvent>)
                ignored -> close());
        form.addListener(BaseEntityForm.SaveEvent.class, (ComponentEventListener<BaseEntityForm.SaveEvent>)
                ignored -> {
                    // The version captured at load time is sent, not one read at save time, so the
                    // service sees which state the edit started from.
                    final Projection updated =
                            service.save(data.planning().getId(), draft, data.version());
                    saved.accept(updated);
                    // Unlike the cancel path, which calls close and so can hit the unsaved-changes
                    // guard, a successful save closes without confirmation.
                    closeWithoutConfirmation();
                });
        // The effect reruns whenever the dirty signal changes, keeping the dialog's editor-dirty
        // flag in step. The intersection cast makes the lambda serializable.
        Signal.effect(this, (EffectAction & Serializable)
                () -> setEditorDirty(form.getState().dirtySignal().get()));
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // form is assigned only after super returns, so a call during superclass construction sees
        // null and reports no changes.
        return form != null && form.getState().isDirty();
    }

    @Override
    public String getI18nPrefix() {
        return "planning.cashflow.editor.";
    }
}
