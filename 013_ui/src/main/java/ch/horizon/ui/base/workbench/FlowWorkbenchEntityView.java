/*
 * Abstract entity view that lays the base entity view out as a workbench. A
 * FlowWorkbenchLayoutDelegate, created with this view as its owner, builds the header and toolbar,
 * and getContent wraps the grid content in nested panel, shell and section divs that carry
 * workbench CSS classes. When useReferenceWorkbench is true, a FlowWorkbenchReferenceSupport is
 * bound to the toolbar, the owner and the grid count. The clear-selection button is captured by a
 * callback while the toolbar is built. translateView and the reference binding both use that
 * captured button.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;

import java.util.Optional;

public abstract class FlowWorkbenchEntityView<T, Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>>
        extends BaseEntityView<T, Entity, Search, Service> implements FlowWorkbenchLayoutConfiguration {

    /**
     * The delegate holds the header and toolbar parts it builds, so the translation and
     * header-action calls below only reach parts that already exist.
     */
    private final FlowWorkbenchLayoutDelegate workbenchLayout;
    /**
     * Assigned by the toolbar callback during createToolbar and null before that; the delegate's
     * translate skips a null button.
     */
    private Button clearSelectionButton;
    private final FlowWorkbenchReferenceSupport reference = new FlowWorkbenchReferenceSupport();

    protected FlowWorkbenchEntityView(Class<Entity> entityClass, Class<Search> searchClass, Service service,
            NavigationService navigationService, String workbenchName) {
        super(entityClass, searchClass, service, navigationService);
        // Passing this as owner lets the delegate's instanceof FlowWorkbenchLayoutConfiguration
        // checks see this view's overrides, such as useReferenceWorkbench.
        workbenchLayout = new FlowWorkbenchLayoutDelegate(this, workbenchName);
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
        // The callbacks let the delegate hand the new reset button back into clearSelectionButton
        // and let subclasses fill the prefix, suffix and sort areas of the filter bar. The reset
        // button runs clearWorkbenchSelection.
        var toolbar = workbenchLayout.createToolbar(useCompactIntroduction(), useFullWidthToolbarRows(),
                getFilterText(), getAddButton(), this::clearWorkbenchSelection,
                button -> clearSelectionButton = button,
                prefix -> addToolbarComponentsPrefix(prefix),
                suffix -> addToolbarComponentsSuffix(suffix),
                sortControls -> addResponsiveCardSortControls(sortControls));
        addWorkbenchToolbarContent(toolbar);
        // Subclass content is added first, then the header action slot is configured; the delegate
        // skips this step if no reference header was built.
        workbenchLayout.configureReferenceHeaderActions(this::configureReferenceHeaderActions);
        if (useReferenceWorkbench()) {
            // Runs after the delegate call above, so clearSelectionButton is already set when it
            // is bound.
            reference.bindToolbar(workbenchLayout, toolbar, clearSelectionButton, showWorkbenchToolbarWhenEmpty());
        }
        return toolbar;
    }

    protected boolean showWorkbenchToolbarWhenEmpty() {
        return false;
    }

    /**
     * Has an effect only once a reference-mode header exists; otherwise the delegate returns
     * without adding the action.
     */
    protected final void setPersistentWorkbenchContextAction(Button action) {
        workbenchLayout.addPersistentHeaderAction(action);
    }

    protected void addWorkbenchToolbarContent(Div toolbar) {
    }

    protected void configureReferenceHeaderActions(Div actions) {
    }

    @Override
    protected void addViewLayoutComponents(Component header, Component toolbar, Component content) {
        add(header);
        // An optional utility section sits between the header and the toolbar; none is added by
        // default.
        createWorkbenchUtilitySection().ifPresent(this::add);
        add(toolbar, content);
    }

    protected Optional<WorkbenchUtilitySection> createWorkbenchUtilitySection() {
        return Optional.empty();
    }

    @Override
    protected Component getContent() {
        if (useReferenceWorkbench()) {
            reference.configureOwner(this);
        }
        var content = super.getContent();
        content.addClassNames("flow-entity-workbench-content", workbenchClass("content"));
        // The editor panel gets its workbench classes only when an editor exists.
        if (editor != null) {
            editor.addClassNames("flow-entity-workbench-editor-panel", "flow-entity-workbench-form-panel",
                    workbenchClass("editor-panel"), workbenchClass("form-panel"));
        }
        // The empty state shares the toolbar's reset action and is placed after the grid content
        // in the same panel.
        var emptyState = createWorkbenchEmptyState(this::clearWorkbenchSelection);
        var panel = new Div();
        if (useReferenceWorkbench()) {
            // In reference mode the count element comes first in the panel, above the grid
            // content.
            panel.add(reference.createCount(this::getCollectionCountLabel));
        }
        panel.add(content, emptyState);
        panel.addClassNames("flow-workbench-grid-panel", "flow-entity-workbench-grid-panel",
                workbenchClass("grid-panel"));
        panel.setSizeFull();
        addWorkbenchGridPanelContent(panel);
        // The panel is wrapped twice, in a shell and then a section, each sized to fill its parent
        // and given a generic class and a workbench-specific class.
        var shell = new Div(panel);
        shell.addClassNames("flow-workbench-data-shell", "flow-entity-workbench-data-shell", workbenchClass("data-shell"));
        shell.setSizeFull();
        var section = new Div(shell);
        section.addClassNames("flow-workbench-section", "flow-entity-workbench-section", workbenchClass("section"));
        section.setSizeFull();
        return section;
    }

    protected void addWorkbenchGridPanelContent(Div gridPanel) {
    }

    protected String getCollectionCountLabel(int count) {
        // Resolves "collection.count" under the "global." prefix with the count as its parameter.
        return i18n("collection.count").prefix("global.").params(count).get();
    }

    @Override
    protected void onGridDataCountChanged(int count) {
        super.onGridDataCountChanged(count);
        if (useReferenceWorkbench()) {
            // Called after the base handling, with the new count, the current filter state and the
            // grid.
            reference.update(count, hasActiveWorkbenchFilters(), getGrid());
        }
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Keys such as "hero.title" are resolved through this view's i18n, and the reset button
        // receives the "clear" label.
        workbenchLayout.translate(key -> i18n(key).get(), clearSelectionButton);
        workbenchLayout.translateReferenceSort(i18n("mobile-list.sort-by").prefix("global.").get(),
                i18n("mobile-list.sort").prefix("global.").get());
    }

    protected boolean preserveEditorOnFilterReset() {
        return true;
    }

    /**
     * In inline editor mode with preservation on, filters are cleared and the list is refreshed
     * without closing the editor or asking about unsaved changes.
     */
    protected void clearWorkbenchSelection() {
        if (preserveEditorOnFilterReset()
                && getEditorMode() == EditorMode.INLINE) {
            resetFilter();
            clearAdditionalWorkbenchFilters();
            updateList();
            return;
        }
        // In every other case the unsaved-changes check runs first. If the user cancels, the empty
        // second runnable leaves filters and editor untouched. updateList runs last so the list
        // reflects every cleared filter.
        runAfterUnsavedChangesCheck(() -> {
            resetFilter();
            clearAdditionalWorkbenchFilters();
            closeEditor();
            updateList();
        }, () -> {
        });
    }

    protected void clearAdditionalWorkbenchFilters() {
    }
}
