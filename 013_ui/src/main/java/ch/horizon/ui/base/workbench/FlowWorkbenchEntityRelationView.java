/*
 * Workbench layout for views that list entities belonging to a parent relation entity. The header
 * has three modes, checked in order: title-row navigation, a parent-context back link above the
 * normal header, or the delegate's relation header extended by subclass header components.
 * Toolbar, content nesting, translation and the reference count follow the other workbench views.
 * With the reference workbench on, the toolbar is also bound to the reference support and a hook
 * configures the header actions. Reset clears the filters and reloads without an unsaved-changes
 * check.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.view.BaseEntityRelationView;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Div;

public abstract class FlowWorkbenchEntityRelationView<
        Entity extends BaseEntity,
        Search extends BaseSearch,
        Service extends BaseEntityService<Entity, Search>,
        EntityRelation extends BaseEntity,
        SearchRelation extends BaseSearch,
        ServiceRelation extends BaseEntityService<EntityRelation, SearchRelation>>
        extends BaseEntityRelationView<Entity, Search, Service, EntityRelation, SearchRelation, ServiceRelation>
        implements FlowWorkbenchLayoutConfiguration {

    private final FlowWorkbenchLayoutDelegate workbenchLayout;
    /**
     * Assigned by the toolbar callback during createToolbar. It is read afterwards by the
     * reference binding and by translation.
     */
    private Button clearSelectionButton;
    private final FlowWorkbenchReferenceSupport reference = new FlowWorkbenchReferenceSupport();
    /**
     * Created only in parent-context mode and null otherwise, which is why
     * updateRelationNavigation checks it first.
     */
    private WorkbenchContextNavigation contextNavigation;

    protected FlowWorkbenchEntityRelationView(Class<Entity> entityClass,
                                           Class<Search> searchClass,
                                           Service service,
                                           Class<SearchRelation> searchRelationClass,
                                           ServiceRelation serviceRelation,
                                           NavigationService navigationService,
                                           String workbenchName) {
        super(entityClass, searchClass, service, searchRelationClass, serviceRelation, navigationService);
        this.workbenchLayout = new FlowWorkbenchLayoutDelegate(this, workbenchName);
        addClassNames("flow-workbench", "flow-entity-relation-workbench");
        setPadding(false);
        setSpacing(false);
    }

    protected String workbenchClass(String suffix) {
        return workbenchLayout.workbenchClass(suffix);
    }

    @Override
    protected Component createHeader() {
        // Both flags default to false, so the relation header is the default. If both are true,
        // title-row navigation wins because it is checked first.
        if (useTitleRowNavigation()) {
            return workbenchLayout.createHeader(useCompactIntroduction());
        }
        if (useParentContextNavigation()) {
            // The back action calls navigateBack. The field is assigned before
            // updateRelationNavigation runs below, so that call can already reach it.
            contextNavigation = new WorkbenchContextNavigation(() -> navigateBack());
            Component header = workbenchLayout.createHeader(useCompactIntroduction());
            Div context = new Div(contextNavigation, header);
            context.addClassName("flow-workbench-context-header");
            // Sets the link from the current relation entity straight away, rather than waiting
            // for a later navigation update.
            updateRelationNavigation();
            return context;
        }
        return workbenchLayout.createRelationHeader(useCompactIntroduction(), this::addHeaderComponents);
    }

    protected boolean useTitleRowNavigation() {
        return false;
    }

    protected boolean useParentContextNavigation() {
        return false;
    }

    /**
     * Default text is the global button.back text, with the relation entity's label as its
     * parameter.
     */
    protected String getParentContextNavigationText(EntityRelation relationEntity) {
        return i18n("button.back").prefix("global.").params(relationEntity.getLabel()).get();
    }

    @Override
    protected void updateRelationNavigation() {
        super.updateRelationNavigation();
        if (contextNavigation != null) {
            // With a relation entity the link gets its destination text; without one the link is
            // hidden.
            getRelationEntity().ifPresentOrElse(
                    relationEntity -> contextNavigation.setDestination(getParentContextNavigationText(relationEntity)),
                    () -> contextNavigation.setVisible(false));
        }
    }

    @Override
    protected Component createToolbar() {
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
            // createToolbar has already run the setter callback at this point, so
            // clearSelectionButton holds the button the delegate created when it is handed to the
            // reference support.
            reference.bindToolbar(workbenchLayout, toolbar, clearSelectionButton);
            workbenchLayout.configureReferenceHeaderActions(this::configureReferenceHeaderActions);
        }
        return toolbar;
    }

    /**
     * Hook receiving the header actions div of a reference workbench. The default adds nothing.
     */
    protected void configureReferenceHeaderActions(Div headerActions) {
    }

    /**
     * Forwards the button to the delegate's persistent context action slot.
     */
    protected final void setWorkbenchContextAction(Button button) {
        workbenchLayout.setPersistentContextAction(button);
    }

    /**
     * Forwards the text to the delegate, which places it in the layout it built.
     */
    protected final void setWorkbenchDescription(String text) {
        workbenchLayout.setDescription(text);
    }

    @Override
    protected Component getContent() {
        if (useReferenceWorkbench()) {
            // Runs before super.getContent(), so the reference support knows its owner before the
            // grid content exists.
            reference.configureOwner(this);
        }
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
        Div gridPanel = new Div();
        if (useReferenceWorkbench()) {
            gridPanel.add(reference.createCount(this::getCollectionCountLabel));
        }
        // The empty state triggers the same reset as the toolbar.
        gridPanel.add(gridContent, createWorkbenchEmptyState(this::clearWorkbenchSelection));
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
        workbenchLayout.translate(key -> i18n(key).get(), clearSelectionButton);
        workbenchLayout.translateReferenceSort(
                i18n("mobile-list.sort-by").prefix("global.").get(),
                i18n("mobile-list.sort").prefix("global.").get()
        );
    }

    protected String getCollectionCountLabel(int count) {
        return i18n("collection.count").prefix("global.").params(count).get();
    }

    @Override
    protected void onGridDataCountChanged(int size) {
        // The base handling runs first, then the reference count and state are updated with the
        // new size.
        super.onGridDataCountChanged(size);
        if (useReferenceWorkbench()) {
            reference.update(size, hasActiveWorkbenchFilters(), getGrid());
        }
    }

    /**
     * Runs without an unsaved-changes check and does not close the editor. It resets the base
     * filter, then the subclass filters, and reloads the list last so the reload sees both
     * cleared.
     */
    private void clearWorkbenchSelection() {
        resetFilter();
        clearAdditionalWorkbenchFilters();
        updateList();
    }

    /**
     * Hook for filters a subclass keeps outside the base filter. The default clears nothing.
     */
    protected void clearAdditionalWorkbenchFilters() {
    }
}
