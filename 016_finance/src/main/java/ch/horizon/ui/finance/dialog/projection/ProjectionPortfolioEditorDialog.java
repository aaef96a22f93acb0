/*
 * Opens a strict-modal editor for one existing portfolio member of a planning, identified by
 * planning id and member id. The constructor loads the planning through the service, finds the
 * member, records its version and edits the draft that ProjectionPortfolioEditorService.draft
 * builds from it. The portfolio choice is limited to the member's own portfolio, while snapshots
 * are paged lazily from the service, newest first. On save, the draft and the recorded version go
 * to the service, the returned planning is passed to the saved callback, and the dialog closes
 * without confirmation. The form's dirty signal drives the dialog's unsaved-changes guard.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.core.data.pagination.OffsetPageRequest;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.projection.ProjectionPortfolioEditorService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.finance.form.projection.ProjectionPortfolioForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ModalityMode;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.orderedlayout.VerticalLayout;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

import org.springframework.data.domain.Sort;

/**
 * Editor for a single portfolio member of a planning; loading and saving go through one service.
 */
public final class ProjectionPortfolioEditorDialog extends GuardedWorkbenchDialog {
    /**
     * Kept as a field so hasUnsavedChanges can read the form's dirty state.
     */
    private final ProjectionPortfolioForm form;

    public ProjectionPortfolioEditorDialog(
            final Long planningId,
            final Long memberId,
            final String focusField,
            final ProjectionPortfolioEditorService service,
            final Consumer<Projection> saved) {
        this(planningId, memberId, focusField, service, saved, new VerticalLayout());
    }

    private ProjectionPortfolioEditorDialog(
            final Long planningId,
            final Long memberId,
            final String focusField,
            final ProjectionPortfolioEditorService service,
            final Consumer<Projection> saved,
            final VerticalLayout content) {
        super(content, "min(64rem, calc(100vw - 2rem))");
        setModality(ModalityMode.STRICT);
        final Projection planning = service.loadPlanning(planningId);
        // A member id that is not in the loaded planning throws IllegalArgumentException, so the
        // dialog cannot be built for a member outside this planning.
        final ProjectionPortfolio source = planning.getMembers().stream()
                .filter(member -> memberId.equals(member.getId())).findFirst()
                .orElseThrow(IllegalArgumentException::new);
        // The version is read from the loaded member before drafting, and the save sends this
        // value, not a version taken from the draft.
        final int expectedVersion = source.getVersion();
        final ProjectionPortfolio draft = ProjectionPortfolioEditorService.draft(source);
        // The portfolio provider ignores offset and limit and always returns the member's one
        // portfolio with a count of 1, so only that portfolio is offered. Snapshots come from the
        // provider set below instead of this empty list.
        form = new ProjectionPortfolioForm(
                planning.getInvolvedPersonas(),
                List.of(),
                DataProvider.fromFilteringCallbacks(
                        ((CallbackDataProvider.FetchCallback<Portfolio, String>) query -> List.of(
                                source.getPortfolio()).stream()),
                        ((CallbackDataProvider.CountCallback<Portfolio, String>) query -> 1)));
        form.setEntityRelation(planning);
        // Each fetch asks the service for one page using the query's offset and limit, sorted by
        // snapshotDate and then id, both descending, so equal dates still have a fixed order. The
        // count is a long clamped to Integer.MAX_VALUE because the callback must return an int.
        form.setSnapshotProvider(DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<PortfolioSnapshot, String>) query -> service
                        .snapshots(
                                source.getPortfolio().getId(),
                                new OffsetPageRequest(
                                        query.getOffset(),
                                        query.getLimit(),
                                        Sort.by(Sort.Direction.DESC, "snapshotDate", "id"))).stream(),
                (CallbackDataProvider.CountCallback<PortfolioSnapshot, String>) query -> (int) Math.min(
                        Integer.MAX_VALUE,
                        service.countSnapshots(source.getPortfolio().getId()))));
        form.setEntity(draft);
        // Always edit mode, since this dialog only opens members that already exist in the
        // planning.
        form.setMode(false);
        form.configureDialogFooter(getFooter(), DemoAccess.isDemo());
        content.setPadding(false);
        content.add(
                createRequiredFieldsContext(new Span(source.getPortfolio().getLabel())),
                form);
        setHeaderTitle(i18n("title").get());
        form.addListener(BaseEntityForm.CloseEvent.class,
                (ComponentEventListener<BaseEntityForm.CloseEvent>) event -> close());
        form.addListener(BaseEntityForm.SaveEvent.class,
                (ComponentEventListener<BaseEntityForm.SaveEvent>) event -> {
                    // planningId from the constructor is used here, together with the version
                    // recorded before the draft was made.
                    final Projection updated = service.save(planningId, draft, expectedVersion);
                    saved.accept(updated);
                    // A successful save closes without confirmation, while the close event goes
                    // through close and so through the unsaved-changes guard.
                    closeWithoutConfirmation();
                });
        // The effect reruns whenever the dirty signal changes, keeping the dialog's dirty flag in
        // step; the intersection cast makes the lambda serializable.
        Signal.effect(this, (EffectAction & Serializable) () -> setEditorDirty(form.getState()
                .dirtySignal().get()));
        // Focus is requested last, after the draft is bound and the form is in the content.
        form.focusEditorField(focusField);
    }

    @Override
    protected boolean hasUnsavedChanges() {
        // form is assigned only after super returns, so a call during superclass construction sees
        // null and reports no changes.
        return form != null && form.getState().isDirty();
    }

    @Override
    public String getI18nPrefix() {
        return "projectionportfolio.editor.";
    }
}
