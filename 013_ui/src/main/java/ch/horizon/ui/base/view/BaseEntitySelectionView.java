/*
 * Base view whose grid is filtered by an entity picked in a toolbar combo box, whose items come
 * from a second service. Picking a value stores it and passes it to the selection form. It also
 * resets the text filter, closes the editor and reloads the list. getSearchGrid then adds the
 * selection's id to every grid search through fillSearchByIdSelection, using 0 when nothing is
 * picked. The pick round-trips through the "selection" query parameter, and actions are available
 * only while a selection exists.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.form.BaseEntitySelectionForm;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.QueryParameters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public abstract class BaseEntitySelectionView<Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>, EntitySelection extends BaseEntity, SearchSelection extends BaseSearch, ServiceSelection extends BaseEntityService<EntitySelection, SearchSelection>>
  extends BaseEntityView<Entity, Entity, Search, Service> {

  private static String PARAM_SELECTION = "selection";

  private Class<SearchSelection> searchSelectionClass;
  private ServiceSelection serviceSelection;
  private EntitySelection entitySelection;
  private ComboBox<EntitySelection> filterSelection;

  public BaseEntitySelectionView(Class<Entity> entityClass, Class<Search> searchClass, Service service, Class<SearchSelection> searchSelectionClass, ServiceSelection serviceSelection, NavigationService navigationService) {
    super(entityClass, searchClass, service, navigationService);
    this.searchSelectionClass = searchSelectionClass;
    this.serviceSelection = serviceSelection;
  }

  @Override
  protected void translateView() {
    super.translateView();
    if (filterSelection != null) {
      // The label is removed and the placeholder retranslated. The items are set again so the
      // combo box gets a fresh data provider.
      filterSelection.setLabel(null);
      filterSelection.setPlaceholder(getFilterSelectionText());
      setItemsSelection(filterSelection);
    }
  }

  @Override
  protected QueryParameters getQueryParameters() {
    // Relies on the combo box created in addToolbarComponentsPrefix, since it is read without a
    // null check. With a value picked, only selection=<id> is returned; otherwise the superclass
    // parameters are used.
    Map<String, String> parameters = new HashMap<>();
    filterSelection.getOptionalValue().ifPresent((EntitySelection selection) -> parameters.put(PARAM_SELECTION, selection.getId().toString()));
    if (!parameters.isEmpty()) {
      return QueryParameters.simple(parameters);
    }
    return super.getQueryParameters();
  }

  @Override
  protected Boolean setQueryParameters(BeforeEvent event) {
    Boolean set = super.setQueryParameters(event);
    if (set) {
      // The URL value is applied only when the combo box is still empty. An id the selection
      // service cannot find makes the method return false.
      if (queryParameters.containsKey(PARAM_SELECTION) && !filterSelection.getOptionalValue().isPresent()) {
        Long idselection = Long.valueOf(queryParameters.get(PARAM_SELECTION).get(0));
        Optional<EntitySelection> entitySelection = serviceSelection.getEntity(idselection);
        if (entitySelection.isPresent()) {
          filterSelection.setValue(entitySelection.get());
        } else {
          set = false;
        }
      }
    }
    return set;
  }

  @Override
  protected void addToolbarComponentsPrefix(FormLayout toolbar) {
    super.addToolbarComponentsPrefix(toolbar);

    // The combo box is created here, so methods that read it without a null check must run after
    // toolbar setup.
    filterSelection = new ComboBox<>();
    filterSelection.setPrefixComponent(VaadinIcon.FILTER.create());
    filterSelection.setItemLabelGenerator((ItemLabelGenerator<EntitySelection> & Serializable) item -> ((BaseEntity) item).getLabel());
    filterSelection.setClearButtonVisible(true);
    setItemsSelection(filterSelection);
    // filterChangeSelection is registered as the handler for this combo box's value.
    dependsOn(filterSelection, this::filterChangeSelection);

    toolbar.add(filterSelection);
    toolbar.setColspan(filterSelection, 2);
  }

  private SearchSelection createSearchSelection() {
    return (SearchSelection) createInstanceByClass(searchSelectionClass);
  }

  protected SearchSelection getSearchSelection() {
    return createSearchSelection();
  }

  protected void setItemsSelection(ComboBox<EntitySelection> filterSelection) {
    // The data provider is given getSearchSelection as its search source, so subclasses can
    // override that method to restrict the choices.
    filterSelection.setItems(createDataProvider(serviceSelection, this::getSearchSelection));
  }

  @Override
  protected Boolean getIsActionAvailable() {
    // Actions are offered only while a selection entity is stored.
    return entitySelection != null;
  }

  @Override
  protected void configureFilterTextStateBinding() {
    // The text filter is always shown but enabled only through the view state's actions-available
    // signal.
    getFilterText().setVisible(true);
    getFilterText().bindEnabled(getViewState().actionsAvailableSignal());
  }

  @Override
  protected Search getSearchGrid() {
    Search search = super.getSearchGrid();
    fillSearchByIdSelection(search, getFilterSelectionId());
    return search;
  }

  protected abstract void fillSearchByIdSelection(Search search, long selectionId);

  private long getFilterSelectionId() {
    long id = 0;
    if (entitySelection != null) {
      id = entitySelection.getId();
    }
    return id;
  }

  protected String getFilterSelectionText() {
    return "";
  }

  /**
   * The selection is stored before updateList, so the reload already filters by the new id; a
   * cleared combo gives null and thus id 0. The form is cast and used without a null check.
   */
  private void filterChangeSelection(EntitySelection entitySelection) {
    this.entitySelection = entitySelection;
    BaseEntitySelectionForm<Entity, EntitySelection> form = (BaseEntitySelectionForm<Entity, EntitySelection>) getForm();
    form.setEntitySelection(entitySelection);
    resetFilter();
    closeEditor();
    updateList();
  }

  /**
   * The null checks let this run before the form or the combo box exist. The stored selection and
   * the form are cleared before the combo box.
   */
  protected void clearFilterSelection() {
    entitySelection = null;
    BaseEntitySelectionForm<Entity, EntitySelection> form = (BaseEntitySelectionForm<Entity, EntitySelection>) getForm();
    if (form != null) {
      form.setEntitySelection(null);
    }
    if (filterSelection != null) {
      filterSelection.clear();
    }
  }

  protected boolean hasFilterSelection() {
    return entitySelection != null;
  }
}
