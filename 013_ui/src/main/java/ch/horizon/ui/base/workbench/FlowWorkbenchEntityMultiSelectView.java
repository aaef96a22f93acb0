/*
 * Gives multi-select entity views the workbench layout. A FlowWorkbenchLayoutDelegate builds the
 * header and toolbar, and the grid content is wrapped in section, data-shell and grid-panel divs
 * carrying shared and workbench-specific CSS classes. When useReferenceWorkbench is true, a
 * FlowWorkbenchReferenceSupport adds a count above the grid and is updated on each data-count
 * change, and the sort controls are bound to the view state's actions signal. The reset action
 * clears the filters and reloads the list, checking for unsaved changes first unless the editor is
 * inline.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.view.BaseEntityMultiSelectView;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntityMultiSelectView<
        T,
        Entity extends BaseEntity,
        Search extends BaseSearch,
        Service extends BaseEntityService<Entity, Search>>
        extends BaseEntityMultiSelectView<T, Entity, Search, Service>
        implements FlowWorkbenchLayoutConfiguration {

    private final FlowWorkbenchLayoutDelegate workbenchLayout;
    /**
     * Assigned by the toolbar callback while createToolbar runs, so it stays null until the
     * toolbar has been built.
     */
    private Button clearSelectionButton;

    /**
     * Holds the reference-workbench count and state. It is used only on the paths guarded by
     * useReferenceWorkbench.
     */
    private final FlowWorkbenchReferenceSupport reference = new FlowWorkbenchReferenceSupport();

    protected FlowWorkbenchEntityMultiSelectView(Class<Entity> entityClass,
                                                 Class<Search> searchClass,
                                                 Service service,
                                                 NavigationService navigationService,
                                                 String workbenchName) {
        super(entityClass, searchClass, service, navigationService);
        this.workbenchLayout = new FlowWorkbenchLayoutDelegate(this, workbenchName);
        addClassName("flow-workbench");
        setPadding(false);
        setSpacing(false);
    }

    protected String getWorkbenchName() {
        return workbenchLayout.getWorkbenchName();
    }

    protected String workbenchClass(String suffix) {
        return workbenchLayout.workbenchClass(suffix);
    }

    @Override
    protected Component createHeader() {
        return workbenchLayout.createHeader(useCompactIntroduction());
    }

    @Override
    protected Component createToolbar() {
        // The delegate receives the reset action plus a setter callback, so it can hand back the
        // reset button it creates, and this view keeps that button in clearSelectionButton.
        Component toolbar = workbenchLayout.createToolbar(
                useCompactIntroduction(),
                useFullWidthToolbarRows(),
                getFilterText(),
                getAddButton(),
                this::clearWorkbenchSelection,
                resetButton -> clearSelectionButton = resetButton,
                this::addToolbarComponentsPrefix,
                this::addToolbarComponentsSuffix,
                this::addResponsiveCardSortControls
        );
        if (useReferenceWorkbench()) {
            // Binds the reference sort controls to the view state's actionsAvailableSignal, only
            // for reference workbenches.
            workbenchLayout.bindReferenceSorting(getViewState().actionsAvailableSignal());
        }
        return toolbar;
    }

    protected final Button getWorkbenchResetButton() {
        return clearSelectionButton;
    }

    @Override
    protected Component getContent() {
        if (useReferenceWorkbench()) {
            // Runs before super.getContent(), so the reference support is attached to this view
            // before the grid content is built.
            reference.configureOwner(this);
        }
        Component gridContent = super.getContent();
        gridContent.addClassNames("flow-entity-workbench-content", workbenchClass("content"));
        // Skipped when the inherited editor field is null, so the panel classes are only added to
        // an editor that exists.
        if (editor != null) {
            editor.addClassNames(
                    "flow-entity-workbench-editor-panel",
                    "flow-entity-workbench-form-panel",
                    workbenchClass("editor-panel"),
                    workbenchClass("form-panel")
            );
        }

        // Resulting nesting: section, then dataShell, then gridPanel, which holds the optional
        // count, the grid content and the empty state. Each level gets a generic class, an
        // entity-workbench class and a workbench-specific one such as
        // workbenchClass("grid-panel").
        Div gridPanel = new Div();
        if (useReferenceWorkbench()) {
            gridPanel.add(reference.createCount(this::getCollectionCountLabel));
        }
        gridPanel.add(gridContent, createCollectionEmptyState());
        gridPanel.addClassNames("flow-workbench-grid-panel", "flow-entity-workbench-grid-panel", workbenchClass("grid-panel"));
        gridPanel.setSizeFull();
        // Called after the panel is filled, so subclasses see the grid content already in place.
        // The default does nothing.
        addWorkbenchGridPanelContent(gridPanel, gridContent);

        Div dataShell = new Div(gridPanel);
        dataShell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell", workbenchClass("data-shell"));
        dataShell.setSizeFull();

        Div section = new Div(dataShell);
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section", workbenchClass("section"));
        section.setSizeFull();
        return section;
    }

    protected Component createCollectionEmptyState() {
        // The empty state's action is the same reset that the toolbar uses, so both behave
        // identically.
        return createWorkbenchEmptyState(this::clearWorkbenchSelection);
    }

    protected void addWorkbenchGridPanelContent(Div gridPanel, Component gridContent) {
    }

    protected String getCollectionCountLabel(int count) {
        // Looks up the global collection.count text, passing the count as its parameter.
        return i18n("collection.count").prefix("global.").params(count).get();
    }

    @Override
    protected void onGridDataCountChanged(int size) {
        // The base handling runs first. The reference count is then updated with the new size,
        // whether workbench filters are active, and the grid.
        super.onGridDataCountChanged(size);
        if (useReferenceWorkbench()) {
            reference.update(size, hasActiveWorkbenchFilters(), getGrid());
        }
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Delegate texts are translated through this view's i18n. The stored reset button is
        // passed so the delegate can translate it too.
        workbenchLayout.translate(key -> i18n(key).get(), clearSelectionButton);
        // The two sort texts are resolved from global keys here and handed over as plain strings.
        workbenchLayout.translateReferenceSort(
                i18n("mobile-list.sort-by").prefix("global.").get(),
                i18n("mobile-list.sort").prefix("global.").get()
        );
    }

    protected final void clearWorkbenchSelection() {
        // In inline editor mode the filters are reset and the list reloaded at once, without an
        // unsaved-changes check and without closing the editor. Otherwise the same steps, plus
        // closeEditor, run only through runAfterUnsavedChangesCheck. The second, empty callback
        // leaves filters and editor unchanged.
        if (getEditorMode() == BaseEntityView.EditorMode.INLINE) {
            resetFilter();
            clearAdditionalWorkbenchFilters();
            refreshWorkbenchAfterReset();
            return;
        }
        runAfterUnsavedChangesCheck(() -> {
            resetFilter();
            clearAdditionalWorkbenchFilters();
            closeEditor();
            refreshWorkbenchAfterReset();
        }, () -> {
        });
    }

    /**
     * Hook run after resetFilter for filters a subclass keeps outside the base filter. The default
     * clears nothing.
     */
    protected void clearAdditionalWorkbenchFilters() {
    }

    protected void refreshWorkbenchAfterReset() {
        // Default refresh after a reset is a plain list reload. Overrides can replace it.
        updateList();
    }
}
