package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.base.workbench.FlowWorkbenchLayoutConfiguration;
import ch.horizon.ui.base.workbench.WorkbenchContentWidth;
import ch.horizon.ui.base.workbench.WorkbenchListEmptyState;
import ch.horizon.ui.base.workbench.mobile.MobileEntityCardDefinition;
import ch.horizon.ui.base.workbench.mobile.ResponsiveEntityCardSupport;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.ComponentTranslator;

import com.vaadin.flow.component.AttachEvent;
import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.DetachEvent;
import com.vaadin.flow.component.ScrollIntoViewOption;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridVariant;
import com.vaadin.flow.component.grid.ItemClickEvent;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.CallbackDataProvider;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.data.selection.SelectionEvent;
import com.vaadin.flow.data.selection.SelectionListener;
import com.vaadin.flow.data.value.ValueChangeMode;
import com.vaadin.flow.function.SerializableConsumer;
import com.vaadin.flow.function.SerializableFunction;
import com.vaadin.flow.function.SerializableSupplier;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.HasUrlParameter;
import com.vaadin.flow.router.OptionalParameter;
import com.vaadin.flow.router.QueryParameters;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.EffectAction;
import com.vaadin.flow.signals.function.SignalComputation;
import com.vaadin.flow.signals.local.ValueSignal;
import com.vaadin.flow.spring.data.VaadinSpringDataHelpers;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Getter;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * Generic base view for entity-based Vaadin screens.
 *
 * <p>Provides consistent management of grid data, editing state, dialogs,
 * and URL parameter navigation for entity detail routes.</p>
 *
 * @param <T> grid item type (entity or DTO)
 * @param <Entity> persistent entity managed by the view
 * @param <Search> search/filter object used by the data provider
 * @param <Service> service that provides CRUD operations for the entity
 */
public abstract class BaseEntityView<T, Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>>
        extends BaseView implements HasUrlParameter<Long> {

    private Class<Entity> entityClass;

    private Class<Search> searchClass;

    private Service service;

    private Grid<T> grid;
    private Grid.Column<T> gridColumnCount;

    private ResponsiveEntityCardSupport<T> responsiveCardSupport;

    private Component mobileDocumentList;

    private WorkbenchContentWidth contentWidthObserver;

    private BaseEntityForm<Entity> form;

    protected Component editor;

    @Getter
    private final BaseEntityViewState<T> viewState = new BaseEntityViewState<>();

    private Component header;
    private Component toolbar;

    protected Map<String, List<String>> queryParameters;

    private Button buttonAdd = new Button();

    private TextField filterText = new TextField();

    /**
     * Grid item currently open in the editor.
     */
    private T currentEditedGridItem;

    public static final String PARAM_ACTION = "action";
    public static final String ACTION_SELECT = "select";
    public static final String ACTION_CREATE = "create";
    public static final String PARAM_RELATION = "relation";
    public static final String PARAM_RETURN_EDITOR_OPEN = "returnEditorOpen";

    private long lastProcessedRefreshRevision;
    private long refreshRevisionAtDetach;
    private boolean previouslyAttached;

    private WorkbenchListEmptyState workbenchEmptyState;

    /**
     * Creates a new entity view and initializes core dependencies.
     *
     * @param entityClass entity class handled by this view
     * @param searchClass search/filter class for data queries
     * @param service entity service providing persistence operations
     * @param navigationService navigation service for programmatic routes
     */
    public BaseEntityView(Class<Entity> entityClass, Class<Search> searchClass, Service service,
            NavigationService navigationService) {
        super(navigationService);
        this.entityClass = entityClass;
        this.searchClass = searchClass;
        this.service = service;
        addClassName("entity-view");
    }

    protected enum EditorMode {
        INLINE,
        DIALOG
    }

    protected void setForm(BaseEntityForm<Entity> form) {
        this.form = form;
    }   

    public Button getAddButton() {
        return buttonAdd;
    }

    public TextField getFilterText() {
        return filterText;
    }

    protected Component getHeader() {
        return header;
    }

    protected Component getToolbar() {
        return toolbar;
    }

    @Override
    public String getHeaderText() {
        return i18n("headertext").get();
    }

    @Override
    public void clickHeader() {
        runAfterUnsavedChangesCheck(this::closeEditor);
    }

    /**
     * Navigates to a relation view while preserving the current return parameters.
     *
     * @param targetView target view class
     * @param relationId id used as primary route parameter
     */
    protected void navigateToRelation(Class<? extends Component> targetView, Long relationId) {
        Map<String, String> parameters = new HashMap<>();
        // relationId must not be null. The current editor state is passed on so the target view
        // can return with the editor open.
        parameters.put(PARAM_RELATION, relationId.toString());

        if (isEditorOpen()) {
            parameters.put(PARAM_RETURN_EDITOR_OPEN, "true");
        }

        getUI().ifPresent(ui -> ui.navigate(targetView, QueryParameters.simple(parameters)));
    }

    @Override
    public void setParameter(BeforeEvent event,
            @OptionalParameter Long id) {
        // A subclass returning false from setQueryParameters makes this navigation do nothing. The
        // editor and selection are left as they were.
        Boolean set = setQueryParameters(event);
        if (set) {
            if (id != null) {
                Optional<Entity> entity = service.findOneBy(getSearchById(id));
                if (entity.isPresent()) {
                    selectInGrid(entity.get());

                    Map<String, List<String>> params = event.getLocation()
                            .getQueryParameters()
                            .getParameters();

                    // With action=select the entity is only selected in the grid and the editor
                    // stays closed.
                    boolean selectOnly = params.containsKey(PARAM_ACTION)
                            && params.get(PARAM_ACTION).contains(ACTION_SELECT);

                    if (!selectOnly) {
                        // The route flag is set before openEditor because setDialogEditorState
                        // reads it back and keeps it for the new session. For inline mode it is
                        // set to false.
                        viewState.setRouteEditorSession(this.getEditorMode() == EditorMode.DIALOG);
                        openEditor(entity.get());
                    }
                } else {
                    // An id that matches no entity redirects to the bare route, which closes the
                    // editor.
                    event.forwardTo(this.getClass());
                }
            } else {
                closeEditor();
                // The create action only takes effect while creating is available. It is ignored
                // when the view has no form or actions are disabled.
                if (isCreateAction(event)) {
                    addEntity();
                }
            }
        }
    }

    private boolean isCreateAction(BeforeEvent event) {
        Map<String, List<String>> params = event.getLocation()
                .getQueryParameters()
                .getParameters();

        return params.containsKey(PARAM_ACTION)
                && params.get(PARAM_ACTION).contains(ACTION_CREATE)
                && isCreateActionAvailable();
    }

    public boolean isEditorOpen() {
        return viewState.isEditorOpen();
    }

    /**
     * Returns the editor presentation mode for this view.
     *
     * <p>Defaults to {@link EditorMode#INLINE}; subclasses can opt into dialog editing.</p>
     *
     * @return editor mode
     */
    protected EditorMode getEditorMode() {
        return EditorMode.INLINE;
    }

    /**
     * Primary workbench collection exposed as a card-first mobile list.
     *
     * @return mobile card definition when the view supports compact card rendering
     */
    protected Optional<MobileEntityCardDefinition<T>> getMobileCardDefinition() {
        return Optional.empty();
    }

    /**
     * Opens the dialog editor for the provided entity.
     *
     * @param entity entity being edited
     */
    protected void openDialogEditor(Entity entity) {
        // To be implemented by subclasses using dialog editor
    }

    /**
     * Closes the dialog editor.
     */
    protected void closeDialogEditor() {
        // To be implemented by subclasses using a dialog editor mode
    }

    protected Optional<Entity> getEditedEntity() {
        // The state value is cast to the entity class, so a value of another type throws
        // ClassCastException.
        return Optional.ofNullable(viewState.getEditedEntity()).map(entityClass::cast);
    }

    protected boolean isRouteEditorSession() {
        return viewState.isRouteEditorSession();
    }

    protected void selectInGrid(Entity entity) {
        // An existing selection takes precedence; the entity is selected only when nothing else
        // is.
        if (entity != null && getGrid().getSelectedItems().isEmpty()) {
            try {
                getGrid().select((T) entity);
            } catch (ClassCastException e) {
                // Grid item type differs from the entity type
            }
        }
    }

    protected Boolean setQueryParameters(BeforeEvent event) {
        queryParameters = event.getLocation()
                .getQueryParameters()
                .getParameters();
        return true;
    }

    protected QueryParameters getQueryParameters() {
        return QueryParameters.empty();
    }   

    public BaseEntityForm<Entity> getForm() {
        return form;
    }

    public Grid<T> getGrid() {
        return grid;
    }

    /**
     * Optional hook for custom selection handling.
     *
     * @param event grid selection event
     */
    protected void syncSelection(SelectionEvent<Grid<T>, T> event) {
        // To be implemented by subclasses if needed
    }

    /**
     * Optional hook for additional grid selection configuration (e.g., custom selection models).
     *
     * @param grid grid instance to configure
     */
    protected void configureGridSelection(Grid<T> grid) {
        // To be implemented by subclasses if needed
    } 

    private void bindGridSelection(Grid<T> grid) {
        if (grid.getSelectionMode() == Grid.SelectionMode.MULTI) {
            grid.asMultiSelect().bindValue(viewState.selectedItemsSignal(), viewState::setSelectedItems);
        } else {
            grid.asSingleSelect().bindValue(
                    viewState.selectedItemSignal(),
                    (SerializableConsumer<T> & Serializable) viewState::setSelectedItem);
        }

        grid.addSelectionListener((SelectionListener<Grid<T>, T> & Serializable) event -> {
            // While the grid is detached, the selection is copied into the view state here. A
            // single selected item also becomes the current item, and any other count clears it.
            if (!grid.isAttached()) {
                Set<T> selected = event.getAllSelectedItems() == null ? Set.of() : Set.copyOf(event.getAllSelectedItems());
                viewState.setSelection(selected, selected.size() == 1 ? selected.iterator().next() : null);
            }
            syncSelection(event);
            // Only user selections in single mode navigate. Programmatic selections from
            // selectInGrid or restoreGridSelectionToEditedEntity never change the route.
            if (grid.getSelectionMode() == Grid.SelectionMode.SINGLE && event.isFromClient()) {
                navigate(event.getFirstSelectedItem().orElse(null));
            }
        });
    }

    protected void setupGridClickListener(Grid<T> grid) {
        // In single mode the selection listener already navigates, so an item-click listener would
        // navigate a second time.
        if (grid.getSelectionMode() == Grid.SelectionMode.SINGLE) {
            return;
        }

        grid.addItemClickListener(
                (ComponentEventListener<ItemClickEvent<T>> & Serializable) event -> {
                    ItemClickEvent<T> clickEvent = (ItemClickEvent<T>) event;

                    // Ignore ctrl/shift/cmd-click (multi-selection)
                    if (clickEvent.getColumn() != null &&
                        !clickEvent.isCtrlKey() &&
                        !clickEvent.isShiftKey() &&
                        !clickEvent.isMetaKey()) {
                        navigate(clickEvent.getItem());
                    }
                });
    }     

    protected void navigate(T item) {
        runAfterUnsavedChangesCheck(() -> navigateWithoutUnsavedChangesCheck(item));
    }

    private void navigateWithoutUnsavedChangesCheck(T item) {
        if (item != null) {
            resolveEntity(item).ifPresent(entity -> {
                Entity currentEntity = getEditedEntity().orElse(null);
                // Clicking the item that is already open in the editor closes it. The bare route
                // reaches setParameter with a null id, which closes the editor.
                if (currentEntity != null && currentEntity.getId() != null
                        && currentEntity.getId().equals(entity.getId())) {
                    currentEditedGridItem = null;
                    getGrid().deselectAll();
                    navigationService.navigate(this.getClass());
                    return;
                }
                // The clicked item is kept so that cancelling an unsaved-changes dialog can select
                // the same grid row again. The resolved entity may not be the grid item.
                currentEditedGridItem = item;
                navigationService.navigate(
                        this.getClass(),
                        entity.getId(),
                        this.getQueryParameters());
            });
        } else {
            currentEditedGridItem = null;
            navigationService.navigate(this.getClass());
        }
    }

    protected void runAfterUnsavedChangesCheck(Runnable action) {
        runAfterUnsavedChangesCheck(action, this::restoreGridSelectionToEditedEntity);
    }

    protected void runAfterUnsavedChangesCheck(Runnable action, Runnable onCancel) {
        // With no dirty form the action runs at once. Otherwise it runs only if the user chooses
        // discard, and onCancel runs if they cancel.
        if (!hasUnsavedChanges()) {
            action.run();
            return;
        }
        openUnsavedChangesDialog(action, onCancel);
    }

    protected boolean hasUnsavedChanges() {
        return form != null && form.getState().isDirty();
    }

    protected void openUnsavedChangesDialog(Runnable onDiscard, Runnable onCancel) {
        new ConfirmDialog(
                i18n("dialog.confirm.unsaved.title").prefix("global.").get(),
                i18n("dialog.confirm.unsaved.message").prefix("global.").get(),
                i18n("button.discard").prefix("global.").get(),
                i18n("button.cancel").prefix("global.").get(),
                onDiscard,
                onCancel)
                .withBalancedChrome(form != null && form.getEditorComponent() != form)
                .open();
    }

    /**
     * This runs when the unsaved-changes dialog is cancelled. It puts the grid selection back on
     * the row still open in the editor, because the user's click has already changed it.
     * Multi-selection is left as it is.
     */
    private void restoreGridSelectionToEditedEntity() {
        Grid<T> currentGrid = getGrid();
        if (currentGrid == null || currentGrid.getSelectionMode() == Grid.SelectionMode.MULTI) {
            return;
        }

        currentGrid.deselectAll();
        if (currentEditedGridItem != null) {
            currentGrid.select(currentEditedGridItem);
            return;
        }

        getEditedEntity().ifPresent(this::selectInGrid);
    }

    protected void initialize() {
        configureView();
    }

    /**
     * Hook for subclasses to configure the view during initialization.
     */
    protected void configureView() {
        /* hook */ }

    /**
     * Initializes the core view structure using the provided grid and form.
     *
     * @param grid grid displaying entities
     * @param form form for editing entities
     */
    protected void initializeView(Grid<T> grid, BaseEntityForm<Entity> form) {
        this.grid = grid;
        this.form = form;

        this.grid.setSizeFull();
        this.grid.addThemeVariants(GridVariant.LUMO_NO_BORDER);
        // Subclasses set the selection mode here, before bindGridSelection and
        // setupGridClickListener choose their branch from it. A mode changed later leaves the
        // wrong listeners in place.
        configureGridSelection(this.grid);
        setupGridClickListener(this.grid);
        bindGridSelection(this.grid);
        applyDefaultGridColumnSizing(this.grid);
        // The first column carries the "Total" footer, so the grid must already have at least one
        // column when initializeView runs. An empty column list throws here.
        this.gridColumnCount = this.grid.getColumns().get(0);
        // Creating the card support calls createMobileViewportSignal, which may set
        // contentWidthObserver. Both that field and mobileDocumentList must be set before
        // getContent runs further down, or they are left out of the layout.
        getMobileCardDefinition().ifPresent(definition -> responsiveCardSupport =
                new ResponsiveEntityCardSupport<>(
                        this.grid,
                        definition,
                        createMobileViewportSignal(),
                        collectionHiddenByEditorSignal()));
        if (responsiveCardSupport != null) {
            mobileDocumentList = responsiveCardSupport.configureDocumentList(
                    (SerializableFunction<Query<T, Void>, Stream<T>> & Serializable) this::fetchEntities,
                    (SerializableSupplier<Integer> & Serializable) () -> countEntitiesAndSetFooter(new Query<>()),
                    (SerializableConsumer<T> & Serializable) this::navigate);
            if (this instanceof FlowWorkbenchLayoutConfiguration configuration
                    && configuration.useReferenceWorkbench()) {
                responsiveCardSupport.setReferencePresentation(true);
            }
        }
        this.grid.addClassName("entity-grid");

        if (form != null) {
            if (this instanceof FlowWorkbenchLayoutConfiguration
                    && getEditorMode() == EditorMode.INLINE) {
                form.configureWorkbenchEditor();
            }
            form.addListener(BaseEntityForm.SaveEvent.class,
                    (ComponentEventListener<BaseEntityForm.SaveEvent> & Serializable) event -> saveEntity((BaseEntityForm.SaveEvent) event));
            form.addListener(BaseEntityForm.DeleteEvent.class,
                    (ComponentEventListener<BaseEntityForm.DeleteEvent> & Serializable) event -> deleteEntity((BaseEntityForm.DeleteEvent) event));
            form.addListener(BaseEntityForm.CloseEvent.class,
                    (ComponentEventListener<BaseEntityForm.CloseEvent> & Serializable) event -> closeEntity((BaseEntityForm.CloseEvent) event));
        }

        buttonAdd.setIcon(VaadinIcon.PLUS.create());
        buttonAdd.addThemeVariants(ButtonVariant.LUMO_PRIMARY);
        buttonAdd.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> {
            // Availability is checked again on click, so a click made while create is unavailable
            // does nothing.
            if (isCreateActionAvailable()) {
                addEntity();
            }
        });
        buttonAdd.setVisible(isCreateActionAvailable());

        filterText.setPrefixComponent(VaadinIcon.SEARCH.create());
        filterText.setClearButtonVisible(true);
        filterText.setValueChangeMode(ValueChangeMode.LAZY);
        configureFilterTextRefresh();

        setSizeFull();

        // The toolbar is built after responsiveCardSupport exists so addResponsiveCardSortControls
        // can add the sort controls.
        header = createHeader();
        toolbar = createToolbar();
        if (form == null && toolbar instanceof FormLayout toolbarLayout) {
            toolbarLayout.setResponsiveSteps(new FormLayout.ResponsiveStep("0", 1));
        }
        // getContent runs inside this call and sets editor in inline mode.
        // configureViewStateBindings below depends on that to bind the editor's visibility.
        addViewLayoutComponents(header, toolbar, getContent());

        viewState.setActionsAvailable(getIsActionAvailable());
        configureViewStateBindings();

        // This puts the view in the closed-editor state at start: the form is hidden, the session
        // is empty and single selection is cleared.
        if (getEditorMode() == EditorMode.DIALOG) {
            setDialogEditorState(null, false);
        } else {
            setEditorState(null, false);
        }
    }

    protected void configureFilterTextRefresh() {
        // Any value change requests a refresh. With LAZY mode, that happens only after typing
        // pauses.
        dependsOn(filterText, val -> viewState.requestRefresh());
    }

    protected void addViewLayoutComponents(Component header, Component toolbar, Component content) {
        add(header, toolbar, content);
    }

    protected void applyDefaultGridColumnSizing(Grid<T> grid) {
        grid.getColumns().forEach(column -> {
            // Columns with an explicit width or flex grow 0 keep their own sizing; only the rest
            // get auto width.
            boolean hasExplicitWidth = column.getWidth() != null;
            boolean hasFixedFlex = column.getFlexGrow() == 0;
            if (!hasExplicitWidth && !hasFixedFlex) {
                column.setAutoWidth(true);
            }
        });
    }

    protected void configureViewStateBindings() {
        // The add button shows only while actions are available and creating is possible, which
        // also requires a form.
        buttonAdd.bindVisible(Signal.computed((SignalComputation<Boolean> & Serializable) () -> viewState.actionsAvailableSignal().get() && isCreateActionAvailable()));
        configureFilterTextStateBinding();
        bindClassName("editing", collectionHiddenByEditorSignal());
        // This needs editor to be set already, which getContent does in inline mode before this
        // method runs.
        if (editor != null && getEditorMode() == EditorMode.INLINE) {
            editor.bindVisible(viewState.editorOpenSignal());
        }

        // The effect reads the revision signal and runs again whenever it changes. Any
        // requestRefresh therefore reloads the grid and the mobile list without a direct call.
        Signal.effect(
                this,
                (EffectAction & Serializable) () -> onRefreshRevisionChanged(viewState.refreshRevisionSignal().get()));
    }

    /**
     * Signal used to hide the primary collection while the inline editor is open.
     *
     * @return collection hidden signal
     */
    protected Signal<Boolean> collectionHiddenByEditorSignal() {
        return viewState.editorOpenSignal();
    }

    /**
     * Binds filter field visibility from shared view state.
     *
     * <p>Subclasses can override when filter availability depends on additional conditions.</p>
     */
    protected void configureFilterTextStateBinding() {
        filterText.bindVisible(viewState.actionsAvailableSignal());
    }

    protected void onRefreshRevisionChanged(long refreshRevision) {
        if (!shouldRefresh(lastProcessedRefreshRevision, refreshRevision)) {
            return;
        }
        // The early return leaves lastProcessedRefreshRevision unchanged. A revision that arrives
        // before initializeView has set the grid is therefore still loaded by a later call.
        if (grid == null) {
            return;
        }
        // The revision is recorded before setItems, so a repeat of the same revision from the
        // effect or from onAttach loads nothing twice.
        lastProcessedRefreshRevision = refreshRevision;
        setItems();
        if (responsiveCardSupport != null) {
            responsiveCardSupport.refreshDocumentList();
        }
    }

    @Override
    protected void onAttach(AttachEvent attachEvent) {
        // The check runs before super.onAttach and before updateList, because updateList bumps the
        // revision and would hide whether a refresh was requested while detached. On the first
        // attach previouslyAttached is false, so a refresh is always requested here.
        boolean refreshRequestedWhileDetached = previouslyAttached
                && viewState.getRefreshRevision() > refreshRevisionAtDetach;
        super.onAttach(attachEvent);
        viewState.setActionsAvailable(getIsActionAvailable());
        // A refresh requested while detached is left pending rather than followed by a second
        // request; the onRefreshRevisionChanged call below loads it either way.
        if (!refreshRequestedWhileDetached) {
            updateList();
        }
        onRefreshRevisionChanged(viewState.getRefreshRevision());
        // This is set only after the first attach has been processed, so the detach snapshot is
        // compared only on re-attach.
        previouslyAttached = true;
    }

    @Override
    protected void onDetach(DetachEvent detachEvent) {
        // The revision is recorded at detach so onAttach can tell whether requestRefresh was
        // called while the view was off screen.
        refreshRevisionAtDetach = viewState.getRefreshRevision();
        super.onDetach(detachEvent);
    }    

    @Override
    protected void translateView() {
        // The field has no label; the placeholder text also serves as its accessible name.
        filterText.setLabel(null);
        String searchLabel = i18n("placeholder").prefix("global.search.").get();
        filterText.setPlaceholder(searchLabel);
        filterText.setAriaLabel(searchLabel);
        buttonAdd.setText(i18n("add").prefix("global.button.").get());
        i18nGridColumns(getI18nPrefix());
        if (responsiveCardSupport != null) {
            responsiveCardSupport.translatePaging(
                    i18n("mobile-list.previous").prefix("global.").get(),
                    i18n("mobile-list.next").prefix("global.").get());
            responsiveCardSupport.refreshDocumentList();
            responsiveCardSupport.translate(
                    getLocale(),
                    i18n("mobile-list.sort-by").prefix("global.").get(),
                    i18n("mobile-list.sort.ascending").prefix("global.").get(),
                    i18n("mobile-list.sort.descending").prefix("global.").get());
        }
        if (form != null) {
            form.translate();
        }
        if (grid != null) {
            // Refreshing the data provider renders the cells again, so text they translate uses
            // the new locale.
            grid.getDataProvider().refreshAll();
        }
    }

    protected void i18nGridColumns(String prefix) {
        ComponentTranslator.translateGridColumns(grid, prefix);
    }    

    /**
     * Creates the main content area (grid/form) based on form availability.
     *
     * @return content component
     */
    protected Component getContent() {
        // This branch builds the list without an inline editor. It applies both to views without a
        // form and to dialog-mode views, whose form stays hidden.
        if (this.form == null || getEditorMode() == EditorMode.DIALOG) {
            if (form != null) {
                form.setVisible(false);
            }
            grid.setSizeFull();
            if (mobileDocumentList == null && contentWidthObserver == null) {
                return grid;
            }

            Div responsiveContent = new Div(grid);
            if (mobileDocumentList != null) {
                responsiveContent.add(mobileDocumentList);
            }
            responsiveContent.addClassNames("content", "flow-entity-responsive-content");
            responsiveContent.setSizeFull();
            if (contentWidthObserver != null) {
                responsiveContent.add(contentWidthObserver);
            }
            return responsiveContent;
        }

        Component gridPart = grid;
        Component detailPart = this.form;
        {
            HorizontalLayout detail = new HorizontalLayout();
            detail.add(this.form.getEditorComponent());
            // A form that is its own editor component fills the detail area. A form wrapped in
            // another editor component only takes the full width.
            if (this.form.getEditorComponent() == this.form) {
                this.form.setSizeFull();
            } else {
                this.form.setWidthFull();
            }
            detailPart = detail;
            detail.setWidth(this.form.getSize());
        }
        HorizontalLayout content = new HorizontalLayout(gridPart, detailPart);
        if (mobileDocumentList != null) {
            content.add(mobileDocumentList);
        }
        if (contentWidthObserver != null) {
            content.add(contentWidthObserver);
        }
        // The grid gets two parts of the free width for each part the editor gets.
        content.setFlexGrow(2, gridPart);
        content.setFlexGrow(1, detailPart);
        content.addClassName("content");
        content.setSizeFull();
        // editor is only set on this inline path, so dialog-mode views and views without a form
        // never bind editor visibility.
        this.editor = detailPart;
        return content;
    }

    /**
     * Creates the header component. Subclasses can override to customize.
     *
     * @return header component
     */
    protected Component createHeader() {
        final FormLayout header = new FormLayout();
        addHeaderComponents(header);
        header.addClassName("header");
        return header;
    }

    protected void addHeaderComponents(FormLayout header) {
        // Optional hook for subclasses that need a dynamic header area.
    }

    /**
     * Creates the toolbar component with search and add actions. Subclasses can override to customize.
     *
     * @return toolbar component
     */
    protected Component createToolbar() {
        final FormLayout toolbar = new FormLayout();
        toolbar.add(filterText);
        addToolbarComponentsPrefix(toolbar);
        addToolbarComponentsSuffix(toolbar);
        addResponsiveCardSortControls(toolbar);

        toolbar.add(buttonAdd);
        toolbar.addClassName("toolbar");
        return toolbar;
    }

    protected void addToolbarComponentsPrefix(FormLayout toolbar) {
        // To be implemented by children if they want to add more Components 
    }

    protected void addToolbarComponentsSuffix(FormLayout toolbar) {
        // To be implemented by children if they want to add more Components 
    }    

    /**
     * Creates a new instance of a class using its default constructor.
     * Useful for instantiating DTOs or entity classes dynamically.
     *
     * @param instanceclass the class to instantiate
     * @return a new instance of the class, or null if instantiation fails
     */
    protected Object createInstanceByClass(Class<?> instanceclass) {
        // This returns null when the class has no no-argument constructor or it cannot be invoked.
        // The stack trace is printed and not rethrown.
        Object instance = null;
        try {
            Constructor<?> constructor = instanceclass.getDeclaredConstructor();
            instance = constructor.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return instance;
    }

    /**
     * Creates a filtering {@link CallbackDataProvider} that fetches and counts entities
     * through the given service, using a fresh search instance per query.
     *
     * @param service      the service layer interface
     * @param searchSupplier supplier of search instances
     * @param <E>          the type of entity being fetched
     * @param <S>          the type of search Entity used
     * @return a CallbackDataProvider that returns a stream of entities
     * @see CallbackDataProvider
     */
    protected <E extends BaseEntity, S extends BaseSearch> DataProvider<E, String> createDataProvider(
            BaseEntityService<E, S> service,
            Supplier<S> searchSupplier) {
        return createDataProvider(service, searchSupplier, Sort.unsorted());
    }

    protected <E extends BaseEntity, S extends BaseSearch> DataProvider<E, String> createDataProvider(
            BaseEntityService<E, S> service,
            Supplier<S> searchSupplier,
            Sort sort) {
        return DataProvider.fromFilteringCallbacks(
                (CallbackDataProvider.FetchCallback<E, String> & Serializable) query -> {
                    // Each fetch and count builds a new search from the supplier, so no filter
                    // state is shared between queries.
                    S search = searchSupplier.get();
                    // With no filter text the search receives null as its filter.
                    search.setFilter(query.getFilter().orElse(null));

                    Sort querySort = VaadinSpringDataHelpers.toSpringDataSort(query);
                    Sort finalSort = querySort;

                    // The query sort comes first and the custom sort is appended as a tie-breaker.
                    // For example, a user sort by name plus a custom sort by id orders by name,
                    // then id.
                    if (sort != null && sort.isSorted()) {
                        if (finalSort.isUnsorted()) {
                            // No sort from query, use custom sort
                            finalSort = sort;
                        } else {
                            // Both query sort and custom sort exist
                            // Append custom sort after the query sort
                            finalSort = finalSort.and(sort);
                        }
                    }

                    return service.findAllEntities(search, PageRequest.of(query.getPage(), query.getPageSize(), finalSort));
                },
                (CallbackDataProvider.CountCallback<E, String> & Serializable) query -> {
                    S search = searchSupplier.get();
                    search.setFilter(query.getFilter().orElse(null));
                    return (int) service.countEntity(search);
                });
    }

    /**
     * Creates a new entity instance and opens the editor for it,
     * after checking for unsaved changes.
     */
    protected void addEntity() {
        runAfterUnsavedChangesCheck(() -> {
            grid.deselectAll();
            currentEditedGridItem = null;
            Entity entity = createEntity();
            openEditor(entity);
        });
    }

    protected void openEditor(Entity entity) {
        // createEntity returns null when the entity class cannot be instantiated. The editor is
        // then closed instead of opened.
        if(entity==null){
            this.closeEditor();
            return;
        }
        if (getEditorMode() == EditorMode.DIALOG) {
            setDialogEditorState(entity, true);
        } else {
            setEditorState(entity, true);
        }
    }

    protected void setEditorStateVisible(){
        // To be overridden by children 
    }

    /**
     * Close the editor (public method)
     */
    public void closeEditor() {
        if (getEditorMode() == EditorMode.DIALOG) {
            setDialogEditorState(null, false);
        } else {
            setEditorState(null, false);
        }
    }    

    /**
     * Opens or closes the dialog editor for the given entity.
     *
     * @param entity entity to edit or {@code null} to close the dialog
     * @param visible desired visibility state of the dialog
     */
    private void setDialogEditorState(Entity entity, Boolean visible) {
        // Opening keeps the route-session flag that setParameter set. Closing clears it together
        // with the edited entity.
        boolean previousRouteSession = viewState.isRouteEditorSession();
        viewState.setEditorSession(entity, visible, previousRouteSession);
        if (form != null) {
            // In dialog mode the inline form is always hidden; the subclass dialog shows the
            // editor instead.
            form.setVisible(false);
            if (!visible) {
                form.setEntity(null);
            }
        }

        if (visible) {
            openDialogEditor(entity);
        } else {
            closeDialogEditor();
            currentEditedGridItem = null;
            // Multi-selection survives closing the editor; single selection is cleared so the grid
            // shows no edited row.
            if (grid.getSelectionMode() != Grid.SelectionMode.MULTI) {
                grid.deselectAll();
            }
            viewState.setEditorSession(null, false, false);
        }
    }

    /**
     * Opens or closes the inline editor for the given entity and populates the form.
     *
     * @param entity entity to edit or {@code null} to close the editor
     * @param visible desired visibility state of the editor
     */
    private void setEditorState(Entity entity, Boolean visible) {
        // Calls made before initializeView has set the form are ignored. This includes closeEditor
        // from setParameter.
        if (form == null) {
            LOG.debug("Editor state change requested but form is not yet initialized.");
            return;
        }

        form.setVisible(visible);
        if (visible) {
            form.setEntity(entity);
            // An entity without an id is treated as new, and the form mode is set from that.
            form.setMode(entity.getId() == null);
            viewState.setEditorSession(entity, true, false);
            setEditorStateVisible();
            scrollEditorIntoView();
        } else {
            viewState.setEditorSession(null, false, false);
            form.setEntity(null);
            currentEditedGridItem = null;
            if (grid.getSelectionMode() != Grid.SelectionMode.MULTI) {
                grid.deselectAll();
            }
        }
    }

    private void scrollEditorIntoView() {
        form.resetEditorScrollPosition();

        if (editor != null) {
            editor.scrollIntoView(new ScrollIntoViewOption[] {
                    ScrollIntoViewOption.Behavior.AUTO,
                    ScrollIntoViewOption.Block.START,
                    ScrollIntoViewOption.Inline.NEAREST
            });
        }
    }

    /**
     * Refreshes action availability and requests a grid refresh.
     */
    protected void updateList() {
        viewState.setActionsAvailable(getIsActionAvailable());
        // Setting availability first means the reload triggered by the refresh sees the current
        // action state.
        viewState.requestRefresh();
    }

    protected Boolean getIsActionAvailable() {
        return true;
    }

    protected boolean isCreateActionAvailable() {
        return form != null && getIsActionAvailable();
    }

    /**
     * Loads grid items. Subclasses can override to customize behavior.
     */
    protected void setItems() {
        setItemsLazyLoad();
    }

    private void setItemsLazyLoad() {
        grid.setItems(
                (CallbackDataProvider.FetchCallback<T, Void> & Serializable) this::fetchEntities,
                (CallbackDataProvider.CountCallback<T, Void> & Serializable) this::countEntitiesAndSetFooter);
    }   

    private Stream<T> fetchEntities(Query<T, Void> query) {
        PageRequest pageRequest = PageRequest.of(
                query.getPage(),
                query.getPageSize(),
                VaadinSpringDataHelpers.toSpringDataSort(query));
        return fetchGridData(pageRequest);
    }

    private int countEntitiesAndSetFooter(Query<T, Void> query) {
        long countGridData = countGridData();
        int count;
        // The grid count is an int, so larger totals are capped. For example, 3000000000 rows
        // report 2147483647 and a warning is logged.
        if (countGridData > Integer.MAX_VALUE) {
            StructuredLogEvent.operational("GRID_ENTITY_COUNT_TRUNCATED", "ui")
                    .with(StructuredLogField.ENTITY_COUNT, countGridData)
                    .logWarn(LOG, "Grid entity count truncated");
            count = Integer.MAX_VALUE;
        } else {
            count = (int) countGridData;
        }        
        // Every count recomputes the footer, and the mobile list and empty state get the same
        // capped value.
        gridColumnCount.setFooter("Total: " + count);
        if (responsiveCardSupport != null) {
            responsiveCardSupport.setCountFooter("Total: " + count);
        }
        onGridDataCountChanged(count);
        return count;
    }

    /**
     * Convenience empty state for a list plus detail-editor workbench.
     *
     * @param reset action to clear the current filters
     * @return reusable empty-state component
     */
    protected final Component createWorkbenchEmptyState(Runnable reset) {
        workbenchEmptyState = new WorkbenchListEmptyState(
                getI18nPrefix(),
                this::getSafeTranslation,
                collectionHiddenByEditorSignal(),
                viewState.actionsAvailableSignal(),
                () -> form != null && isCreateActionAvailable(),
                this::addEntity,
                reset);
        return workbenchEmptyState;
    }

    protected boolean hasActiveWorkbenchFilters() {
        String value = getFilterValue();
        // A filter of only whitespace does not count as an active filter.
        return value != null && !value.isBlank();
    }

    protected void onGridDataCountChanged(int count) {
        if (workbenchEmptyState != null) {
            workbenchEmptyState.update(count, hasActiveWorkbenchFilters());
        }
    }

    /**
     * Hook for subclasses to override grid data fetching logic.
     *
     * <p>Default implementation delegates to {@link #getService()} using {@link #getSearchGrid()}.</p>
     *
     * @param pageRequest paging and sorting parameters
     * @return stream of grid items
     */
    protected Stream<T> fetchGridData(PageRequest pageRequest) {
        return (Stream<T>) getService().findAllEntities(getSearchGrid(), pageRequest);
    }

    /**
     * Hook for subclasses to override grid data counting logic.
     *
     * @return total number of rows matching current filters
     */
    protected long countGridData() {
        return getService().countEntity(getSearchGrid());
    }

    /**
     * Resolves a grid item to an {@link Entity} when possible.
     *
     * @param gridItem grid item to resolve
     * @return optional entity reference
     */
    protected Optional<Entity> resolveEntity(T gridItem) {
        // Grid items that are not BaseEntity instances, such as DTOs, resolve to empty, so
        // clicking them navigates nowhere. Subclasses with DTO grids override this to map items to
        // entities.
        if (gridItem instanceof BaseEntity entity) {
            return Optional.of((Entity) entity);
        }
        return Optional.empty();
    }    

    /**
     * Creates a new empty entity instance via reflection.
     *
     * @return new entity instance
     */
    private Entity createEntity() {
        return (Entity) createInstanceByClass(entityClass);
    }

    /**
     * Gets a search instance via reflection
     * @return the searchClass instance
     */
    private Search createSearch() {
        return (Search) createInstanceByClass(searchClass);
    }

    /**
     * Gets a search instance with the applied filter to be used by
     * data provider.
     * @return grid search instance
     */
    protected Search getSearchGrid() {
        Search search = createSearch();
        // The grid search always takes the current filter text, so changing the filter changes
        // what every later fetch and count returns.
        search.setFilter(getFilterValue());
        return search;
    }

    /**
     * Gets a search instance with the identifier to be used by
     * the findOneBy service method.
     * @param id entity identifier
     * @return search instance for the identifier
     */
    protected Search getSearchById(Long id) {
        Search search = createSearch();
        search.setId(id);
        return search;
    }

    /**
     * Persists an entity from the form and closes the editor.
     *
     * @param event form save event
     */
    private void saveEntity(BaseEntityForm.SaveEvent event) {
        // If persisting throws, the list is not refreshed and the editor stays open with the
        // entered data. The editor only closes after a successful save.
        persistEntity((Entity) event.getEntity());
        updateList();
        closeEditor();
    }

    /**
     * Hook for subclasses that need custom saving behavior.
     *
     * @param entity entity to save
     */
    protected void persistEntity(Entity entity) {
        service.saveEntity(entity);
    }

    /**
     * Deletes an entity from the form and closes the editor.
     *
     * @param event form delete event
     */
    private void deleteEntity(BaseEntityForm.DeleteEvent event) {
        // If deleting throws, the list is not refreshed and the editor stays open. The editor only
        // closes after a successful delete.
        removeEntity((Entity) event.getEntity());
        updateList();
        closeEditor();
    }

    /**
     * Hook for subclasses that need custom deletion behavior.
     *
     * @param entity entity to delete
     */
    protected void removeEntity(Entity entity) {
        service.deleteEntity(entity);
    }

    protected final void confirmDeleteFromCollection(T item) {
        // Boolean.TRUE.equals treats a null from an overridden getIsActionAvailable as
        // unavailable.
        if (form == null || !Boolean.TRUE.equals(getIsActionAvailable())) {
            return;
        }
        // Items that cannot be resolved to an entity are ignored; only the form's delete request
        // runs for the rest.
        resolveEntity(item).ifPresent(form::requestDelete);
    }

    /**
     * Closes the editor when a close event is raised.
     *
     * @param event close event
     */
    private void closeEntity(BaseEntityForm.CloseEvent event) {
        // A dirty form asks before closing. Cancelling keeps the editor open and restores the grid
        // selection.
        runAfterUnsavedChangesCheck(this::closeEditor);
    }

    protected void resetFilter() {
        filterText.clear();
    }

    protected String getFilterValue() {
        return filterText.getValue();
    }

    protected void addResponsiveCardSortControls(FormLayout toolbar) {
        if (responsiveCardSupport != null && responsiveCardSupport.hasSortControls()) {
            toolbar.add(responsiveCardSupport.getSortControls());
        }
    }

    /**
     * Binds a grid column to both desktop-table and mobile-card visibility.
     *
     * @param key grid column key
     * @param visible visibility signal
     */
    protected void bindWorkbenchColumnVisibility(String key, Signal<Boolean> visible) {
        if (responsiveCardSupport == null) {
            // Without card support the column is looked up by key here and must exist. With card
            // support the binding also covers the mobile cards.
            getGrid().getColumnByKey(key).bindVisible(visible);
        } else {
            responsiveCardSupport.bindDesktopColumnVisibility(key, visible);
        }
    }

    /**
     * Creates the signal that indicates if the view is below the responsive breakpoint.
     *
     * @return mobile viewport signal
     */
    protected Signal<Boolean> createMobileViewportSignal() {
        UI currentUi = UI.getCurrent();
        // Without a current UI the viewport is never compact.
        Signal<Boolean> viewport = currentUi == null
                ? new ValueSignal<>(false).asReadonly()
                : Signal.computed((SignalComputation<Boolean> & Serializable) () -> {
                    int width = currentUi.getPage().windowSizeSignal().get().width();
                    // Width 0 means the window size is not known yet, which is treated as desktop.
                    // Widths from 1 to 720 pixels count as mobile.
                    return width > 0 && width <= ResponsiveEntityCardSupport.MOBILE_MAX_WIDTH;
                });
        if (this instanceof FlowWorkbenchLayoutConfiguration configuration
                && configuration.getMinimumTableWidthRem() > 0) {
            contentWidthObserver = new WorkbenchContentWidth(configuration.getMinimumTableWidthRem());
            // With a minimum table width set, the view is compact when the window is narrow or the
            // content area is narrower than that minimum. The CSS class follows the same signal.
            Signal<Boolean> compact = Signal.computed((SignalComputation<Boolean> & Serializable) () -> viewport.get()
                    || contentWidthObserver.compactSignal().get());
            getElement().getClassList().bind("flow-workbench-content-compact", compact);
            return compact;
        }
        return viewport;
    }

    /**
     * Returns the i18n key prefix used for general messages in this view.
     *
     * @return i18n prefix
     */
    @Override
    public String getI18nPrefix() {
        // For example, an entity class named Customer gives the prefix "customer.view.".
        return entityClass.getSimpleName().toLowerCase() + ".view.";
    }

    /**
     * Returns the service instance backing this view.
     *
     * @return entity service
     */
    protected Service getService() {
        return service;
    }

}
