/*
 * Base view that switches its grid to multi-selection and adds a toolbar button that deletes every
 * selected row after confirmation. The view state's selected-items signal drives the button. A
 * binding enables it while at least one row is selected. An effect keeps its label in step with
 * the selection count and closes the editor once more than one row is selected. On delete, each
 * selected grid item is mapped back to its entity through resolveEntity, and the service removes
 * them in one call.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.navigation.NavigationService;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.grid.GridMultiSelectionModel;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.signals.Signal;
import com.vaadin.flow.signals.function.ContextualEffectAction;
import com.vaadin.flow.signals.function.SignalMapper;

import java.io.Serializable;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class BaseEntityMultiSelectView<T, Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>> extends BaseEntityView<T, Entity, Search, Service> {

  /**
   * Created in the constructor and starts disabled; configureViewStateBindings later binds its
   * enabled state to the selection.
   */
  private Button buttonDeleteSelected = new Button();

  public BaseEntityMultiSelectView(Class<Entity> entityClass, Class<Search> searchClass, Service service, NavigationService navigationService) {
    super(entityClass, searchClass, service, navigationService);
    buttonDeleteSelected.setIcon(VaadinIcon.TRASH.create());
    buttonDeleteSelected.addThemeVariants(ButtonVariant.LUMO_ERROR);
    buttonDeleteSelected.setEnabled(false);
    // The intersection cast makes the lambda Serializable, so the listener can be serialized along
    // with the component.
    buttonDeleteSelected.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> deleteSelected());
  }

  /**
   * Protected getter to allow access to the delete selected button.
   *
   * @return
   *        the delete selected button
   */
  protected Button getDeleteSelectedButton() {
    return buttonDeleteSelected;
  }

  @Override
  protected void addToolbarComponentsSuffix(FormLayout toolbar) {
    toolbar.add(buttonDeleteSelected);
  }

  /**
   * Returns at once when nothing is selected. The selected set is captured when the dialog opens,
   * and the row count fills the message, e.g. three rows give the parameter "3". Nothing is
   * deleted unless the user confirms.
   */
  protected void deleteSelected() {
    Set<T> selectedItems = getGrid().getSelectedItems();
    if (selectedItems.isEmpty()) {
      return;
    }
    int count = selectedItems.size();
    String title = i18n("delete.title")
        .prefix("global.dialog.confirm.").get();
    String message = i18n("delete.message")
        .prefix("global.dialog.confirm.")
        .params(String.valueOf(count))
        .get();
    String confirmText = i18n("confirm_delete")
        .prefix("global.button.").get();
    String cancelText = i18n("button.cancel")
        .prefix("global.").get();
    ConfirmDialog dialog = new ConfirmDialog(
        title,
        message,
        confirmText,
        cancelText,
        () -> {
          // Items whose entity can no longer be resolved are dropped, so one missing record does
          // not stop the others from being deleted.
          Set<Entity> entities = selectedItems.stream().map(this::resolveEntity).filter(Optional::isPresent).map(Optional::get).collect(Collectors.toSet());
          // The service, editor and list are left alone when nothing resolved.
          if (!entities.isEmpty()) {
            getService().deleteEntities(entities);
            closeEditor();
            updateList();
          }
        });
    dialog.open();
  }

  @Override
  protected void selectInGrid(Entity entity) {
    if (entity != null) {
      getGrid().deselectAll();
      try {
        // If the entity does not fit the grid's item type, the ClassCastException is swallowed and
        // the grid simply stays deselected.
        getGrid().select((T) entity);
      } catch (ClassCastException ignore) {
        // Cast error - ignore
      }
    }
  }

  @Override
  protected void configureViewStateBindings() {
    super.configureViewStateBindings();
    buttonDeleteSelected.bindEnabled(getViewState().selectedItemsSignal().map((SignalMapper<Set<T>, Boolean> & Serializable) items -> !items.isEmpty()));
    Signal.effect(this, (ContextualEffectAction & Serializable) context -> {
      Set<T> selectedItems = getViewState().selectedItemsSignal().get();
      // On the first run the button text is not written. After that, every change of the selection
      // writes the count into the label, e.g. two selected rows give the parameter "2".
      if (context.isInitialRun() == false) {
        buttonDeleteSelected.setText(i18n("button.delete_selected").prefix("global.")
            .params(String.valueOf(selectedItems.size())).get());
      }
      // The editor is closed as soon as two or more rows are selected, but not on the initial run.
      if (context.isInitialRun() == false && selectedItems.size() > 1) {
        closeEditor();
      }
    });
  }

  @Override
  protected void configureGridSelection(Grid<T> grid) {
    grid.setSelectionMode(Grid.SelectionMode.MULTI);
    // The instanceof check guards the cast before the select-all checkbox is made visible.
    if (grid.getSelectionModel() instanceof GridMultiSelectionModel) {
      GridMultiSelectionModel<T> multiSelectionModel = (GridMultiSelectionModel<T>) grid.getSelectionModel();
      multiSelectionModel.setSelectAllCheckboxVisibility(GridMultiSelectionModel.SelectAllCheckboxVisibility.VISIBLE);
    }
  }
}
