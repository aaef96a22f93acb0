/*
 * Workbench layout for selection views. It builds the delegate header and toolbar, nests the grid
 * content with an empty state in section, data-shell and grid-panel divs, and translates the
 * delegate texts. No reference-workbench support is wired in here. Reset asks about unsaved
 * changes, then clears the filter text, the filter selection and any subclass filters, closes the
 * editor and reloads. Active filters are reported when the text filter holds non-blank text or a
 * filter selection exists.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.view.BaseEntitySelectionView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntitySelectionView<
        Entity extends BaseEntity,
        Search extends BaseSearch,
        Service extends BaseEntityService<Entity, Search>,
        EntitySelection extends BaseEntity,
        SearchSelection extends BaseSearch,
        ServiceSelection extends BaseEntityService<EntitySelection, SearchSelection>>
        extends BaseEntitySelectionView<Entity, Search, Service, EntitySelection, SearchSelection, ServiceSelection>
        implements FlowWorkbenchLayoutConfiguration {

    private final FlowWorkbenchLayoutDelegate workbenchLayout;
    /**
     * Assigned by the toolbar callback during createToolbar and later passed to the delegate for
     * translation.
     */
    private Button clearSelectionButton;

    protected FlowWorkbenchEntitySelectionView(Class<Entity> entityClass,
                                            Class<Search> searchClass,
                                            Service service,
                                            Class<SearchSelection> searchSelectionClass,
                                            ServiceSelection serviceSelection,
                                            NavigationService navigationService,
                                            String workbenchName) {
        super(entityClass, searchClass, service, searchSelectionClass, serviceSelection, navigationService);
        this.workbenchLayout = new FlowWorkbenchLayoutDelegate(this, workbenchName);
        addClassName("flow-workbench");
        setPadding(false);
        setSpacing(false);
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
        // The toolbar is returned unchanged. The setter lambda stores the reset button during this
        // call.
        return workbenchLayout.createToolbar(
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
    }

    @Override
    protected Component getContent() {
        // Unlike the other workbench views, no reference owner is configured before the grid
        // content is built.
        Component gridContent = super.getContent();
        gridContent.addClassNames("flow-entity-workbench-content", workbenchClass("content"));
        if (editor != null) {
            editor.addClassNames(
                    "flow-entity-workbench-editor-panel",
                    "flow-entity-workbench-form-panel",
                    workbenchClass("editor-panel"),
                    workbenchClass("form-panel")
            );
        }
        // The empty state's action reuses the reset, so it goes through the same unsaved-changes
        // check.
        Div gridPanel = new Div(gridContent, createWorkbenchEmptyState(this::clearWorkbenchSelection));
        gridPanel.addClassNames(
                "flow-workbench-grid-panel",
                "flow-entity-workbench-grid-panel",
                workbenchClass("grid-panel")
        );
        gridPanel.setSizeFull();

        Div dataShell = new Div(gridPanel);
        dataShell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell", workbenchClass("data-shell"));
        dataShell.setSizeFull();

        Div section = new Div(dataShell);
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section", workbenchClass("section"));
        section.setSizeFull();
        return section;
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Only the delegate texts are translated here; no reference sort texts are set.
        workbenchLayout.translate(key -> i18n(key).get(), clearSelectionButton);
    }

    private void clearWorkbenchSelection() {
        // The steps run only when runAfterUnsavedChangesCheck proceeds, and the second, empty
        // callback leaves everything unchanged. Filters are cleared in order (text, selection,
        // subclass), then the editor is closed, and the reload comes last so it sees every filter
        // cleared.
        runAfterUnsavedChangesCheck(() -> {
            resetFilter();
            clearFilterSelection();
            clearAdditionalWorkbenchFilters();
            closeEditor();
            updateList();
        }, () -> {
        });
    }

    /**
     * Hook for filters a subclass keeps beyond the text and selection filters. The default clears
     * nothing.
     */
    protected void clearAdditionalWorkbenchFilters() {
    }

    @Override
    protected boolean hasActiveWorkbenchFilters() {
        // Examples: null or "   " with no selection gives false; "   " with a selection gives
        // true; "abc" gives true.
        String filterValue = getFilterValue();
        return (filterValue != null && !filterValue.isBlank()) || hasFilterSelection();
    }
}
