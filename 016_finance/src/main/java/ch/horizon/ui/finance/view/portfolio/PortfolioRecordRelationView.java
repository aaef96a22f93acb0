/*
 * Hosts the list of records (such as snapshots) that belong to one portfolio, taken from the
 * "relation" query parameter, and edits each record in a modal dialog. Routing resolves and caches
 * the parent, then reloads the list. Every record lookup goes through getSearchById, so it stays
 * within that parent. The dialog field and the closingForNavigation flag are shared between
 * opening, closing and leave handling. They decide whether closing the dialog returns to the
 * parent's list or lets a pending navigation go ahead.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.ui.base.dialog.GuardedWorkbenchDialog;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationView;
import ch.horizon.ui.base.workbench.WorkbenchGridActions;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.BeforeLeaveEvent;
import com.vaadin.flow.router.Location;
import com.vaadin.flow.router.NavigationTrigger;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.time.Clock;
import java.util.List;
import java.util.Map;

/**
 * Shared shell for record relations hanging off a portfolio. It owns the parent scope and reloads
 * records by id; the concrete relation supplies its grid, form and record dialog.
 */
public abstract class PortfolioRecordRelationView<Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>> extends FlowWorkbenchEntityRelationView<Entity, Search, Service, Portfolio, PortfolioSearch, PortfolioService> {

	/**
	 * Exposed to subclasses so forms and dialogs can be built with the same clock.
	 */
	protected final Clock clock;

	private final Button back = new Button(VaadinIcon.ARROW_LEFT.create());

	/**
	 * Holds the record dialog while it exists; it is set back to null in the close listener, so a
	 * non-null value means an editor session is live.
	 */
	private GuardedWorkbenchDialog dialog;

	/**
	 * Is true only while onBeforeLeave waits for the dialog to close, so that the close listener
	 * does not start its own navigation back to the list.
	 */
	private boolean closingForNavigation;

	protected PortfolioRecordRelationView(Class<Entity> entityClass,
			Class<Search> searchClass,
			Service service,
			PortfolioService portfolios,
			NavigationService navigation,
			Clock clock,
			String name) {
		super(entityClass,
				searchClass,
				service,
				PortfolioSearch.class,
				portfolios,
				navigation,
				name);
		this.clock = clock;
	}

	protected abstract GuardedWorkbenchDialog createRecordDialog(Portfolio parent,
			Entity record,
			Runnable changed,
			Runnable deleteAction);

	@Override
	public boolean useReferenceWorkbench() {
		return true;
	}

	@Override
	public double getMinimumTableWidthRem() {
		return 29;
	}

	@Override
	protected boolean useTitleRowNavigation() {
		return true;
	}

	@Override
	protected BaseEntityView.EditorMode getEditorMode() {
		return BaseEntityView.EditorMode.DIALOG;
	}

	@Override
	protected Signal<Boolean> collectionHiddenByEditorSignal() {
		// Maps every editor state to FALSE, so the record list stays visible behind the open
		// dialog.
		return getViewState().editorOpenSignal().<Boolean>map((SignalMapper<Boolean, Boolean> & Serializable) open -> Boolean.FALSE);
	}

	@Override
	protected void configureReferenceHeaderActions(Div actions) {
		back.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
		back.addClassNames("flow-reference-secondary-action", "flow-entity-workbench-editor-back");
		back.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> navigateBack());
		setWorkbenchContextAction(back);
	}

	@Override
	protected void updateRelationNavigation() {
		super.updateRelationNavigation();
		// The field is null only if this runs before this class's field initializers, as it would
		// during superclass construction.
		if (back != null) {
			back.setVisible(getRelationEntity().isPresent());
		}

		// Shows the parent's label as the workbench description; it stays unchanged when there is
		// no parent.
		getRelationEntity().ifPresent(parent -> setWorkbenchDescription(parent.getLabel()));
	}

	@Override
	protected void translateView() {
		super.translateView();
		back.setText(i18n("back").get());
		back.setAriaLabel(back.getText());
		back.setTooltipText(back.getText());

		getAddButton().setText(i18n("add").get());
		getAddButton().setAriaLabel(getAddButton().getText());
		getAddButton().setTooltipText(getAddButton().getText());

		getFilterText().setPlaceholder(i18n("search.short").get());
		getFilterText().setAriaLabel(i18n("search.placeholder").get());
		getFilterText().setTooltipText(i18n("search.placeholder").get());
		getFilterText().setMaxLength(64);
		WorkbenchGridActions.configureOpenDetailsColumn(getGrid().getColumnByKey("actions"));
		// Re-applies the back button's visibility and the parent description once the texts
		// change.
		updateRelationNavigation();
	}

	@Override
	protected String getCollectionCountLabel(int count) {
		// Only exactly 1 uses the singular key; 0 and 2 both use "count.many".
		return i18n(count == 1 ? "count.one" : "count.many").params(count).get();
	}

	@Override
	protected Boolean getIsActionAvailable() {
		// Adding and other actions need a parent portfolio to attach records to.
		return getRelationEntity().isPresent();
	}

	@Override
	protected Boolean setQueryParameters(BeforeEvent event) {
		// Takes only the first "relation" value; a missing parameter becomes "", which fails
		// parsing below.
		String relation = event.getLocation().getQueryParameters().getParameters()
				.getOrDefault("relation", List.of())
				.stream()
				.findFirst()
				.orElse("");
		long id;
		try {
			id = Long.parseLong(relation);
			// Treats zero and negative ids as invalid, so "relation=0", "relation=-3" and
			// "relation=abc" all reroute to the portfolio list.
			if (id <= 0) {
				throw new NumberFormatException();
			}
		} catch (NumberFormatException exception) {
			event.rerouteTo(PortfolioView.class);
			return false;
		}
		// Drops a cached parent from an earlier route when the id differs, e.g. cached 7 but
		// "relation=42", so the superclass loads portfolio 42 instead of reusing 7.
		if (entityRelation != null && !entityRelation.getId().equals(id)) {
			entityRelation = null;
		}
		boolean accepted = super.setQueryParameters(event);
		// The route is accepted only when the superclass accepted it and a parent portfolio was
		// actually resolved; otherwise it falls back to the portfolio list.
		if (accepted && !getRelationEntity().isEmpty()) {
			updateRelationNavigation();
			updateList();
			return true;
		}
		event.rerouteTo(PortfolioView.class);
		return false;
	}

	@Override
	protected Search getSearchById(Long id) {
		Search search = super.getSearchById(id);
		// Adds the parent id to the id lookup, so a record from another portfolio is not found;
		// with no parent, 0 is used.
		fillSearchByIdRelation(search, getRelationEntity().map(AbstractBaseEntity::getId).orElse(0L));
		return search;
	}

	@Override
	protected void navigate(Entity record) {
		// New records without an id have nothing to reload, so nothing opens.
		if (record == null || record.getId() == null) {
			return;
		}
		// Reloads the record through the parent-scoped search rather than using the grid row, and
		// opens the editor only when it still exists.
		getService().findOneBy(getSearchById(record.getId()))
				.ifPresent(this::openEditor);
	}

	@Override
	protected void openDialogEditor(Entity record) {
		Portfolio parent = getRelationEntity().orElseThrow(() -> new IllegalStateException("Portfolio is required"));
		// Ignores a second open request while a dialog is showing, so at most one record dialog is
		// open.
		if (dialog != null && dialog.isOpened()) {
			return;
		}

		// The delete action fetches the record again within the parent before deleting it and
		// fails with an exception if it is already gone.
		dialog = createRecordDialog(parent, record, this::updateList, () -> getService().findOneBy(getSearchById(record.getId())).ifPresentOrElse(getService()::deleteEntity, () -> {
			throw new IllegalStateException("Portfolio record is unavailable");
		}));
		GuardedWorkbenchDialog opened = dialog;
		opened.addOpenedChangeListener((ComponentEventListener<Dialog.OpenedChangeEvent> & Serializable) openEvent -> {
			Dialog.OpenedChangeEvent event = openEvent;
			if (event.isOpened()) {
				return;
			}
			// Captured before closeEditor, which may reset the route-session state this reads.
			boolean direct = isRouteEditorSession();
			closeEditor();
			dialog = null;
			@SuppressWarnings("unchecked")
			Class<? extends Component> routeClass = (Class<? extends Component>) getClass();
			// After a route-opened editor is closed by the user, the view goes back to the
			// parent's list URL, e.g. "relation=42"; it skips this when the close is part of a
			// navigation.
			if (direct && !closingForNavigation) {
				getUI().ifPresent(ui -> ui.navigate(routeClass, QueryParameters.simple(Map.of("relation", parent.getId().toString()))));
			}
		});
		opened.open();
	}

	@Override
	protected void closeDialogEditor() {
		if (dialog != null && dialog.isOpened()) {
			dialog.close();
		}
	}

	@Override
	protected boolean hasUnsavedChanges() {
		// Only a live dialog can hold pending changes; without one, leaving is never blocked.
		return dialog != null && dialog.hasPendingChanges();
	}

	@Override
	protected void onBeforeLeave(BeforeLeaveEvent event) {
		if (dialog == null || !dialog.isOpened()) {
			return;
		}
		// Remembers the current URL, which is needed to restore the address bar if the user
		// cancels.
		Location retainedLocation = event.getUI().getInternals().getActiveViewLocation();
		// Holds the navigation until the dialog's guarded close resolves; closingForNavigation
		// stops the close listener from navigating on its own.
		BeforeLeaveEvent.ContinueNavigationAction navigation = event.postpone();
		closingForNavigation = true;
		dialog.requestClose(() -> {
			closingForNavigation = false;
			navigation.proceed();
		}, () -> {
			closingForNavigation = false;
			navigation.cancel();
			// A browser back/forward move has already changed the URL, so the kept location is
			// pushed again to match the view that stays.
			if (event.getTrigger() == NavigationTrigger.HISTORY && retainedLocation != null) {
				event.getUI().getPage().getHistory().pushState(null, retainedLocation);
			}
		});
	}

	@Override
	protected Class<?> getViewRelationClass() {
		// The parent's detail view is the target of the relation navigation.
		return PortfolioDetailView.class;
	}
}
