/*
 * Base view listing entities that belong to one related entity, the relation. The relation comes
 * either from setRelationEntity or from the "relation" query parameter, which is loaded through
 * the relation service. Its id is added to every grid search through the subclass hook
 * fillSearchByIdRelation. It is also passed to the relation form when the editor becomes visible.
 * A header back button, labelled with the relation's label, navigates to the relation's own view.
 * Row actions delete single entities after a confirmation dialog.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.dialog.ConfirmDialog;
import ch.horizon.ui.base.form.BaseEntityRelationForm;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.util.NotificationUtil;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.contextmenu.ContextMenu;
import com.vaadin.flow.component.contextmenu.MenuItem;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.component.orderedlayout.FlexComponent;
import com.vaadin.flow.component.orderedlayout.HorizontalLayout;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.BeforeEvent;
import com.vaadin.flow.router.QueryParameters;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public abstract class BaseEntityRelationView<Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>, EntityRelation extends BaseEntity, SearchRelation extends BaseSearch, ServiceRelation extends BaseEntityService<EntityRelation, SearchRelation>>
  extends BaseEntityView<Entity, Entity, Search, Service> {

  private Class<SearchRelation> searchRelationClass;
  private ServiceRelation serviceRelation;
  /**
   * Protected so subclasses can read it directly. While it is null, the grid filter uses id 0.
   */
  protected EntityRelation entityRelation;
  private boolean returnEditorOpen = false;

  private Button buttonBack;

  public BaseEntityRelationView(Class<Entity> entityClass, Class<Search> searchClass, Service service, Class<SearchRelation> searchRelationClass, ServiceRelation serviceRelation, NavigationService navigationService) {
    super(entityClass, searchClass, service, navigationService);
    this.searchRelationClass = searchRelationClass;
    this.serviceRelation = serviceRelation;
  }

  protected Optional<EntityRelation> getRelationEntity() {
    return Optional.ofNullable(entityRelation);
  }

  /**
   * Relabels the back button and reloads the list. The reload is skipped while the grid does not
   * exist yet, so this may be called before the view is initialized. The back button's visibility
   * is not changed here.
   */
  public void setRelationEntity(EntityRelation entityRelation) {
    this.entityRelation = entityRelation;
    updateRelationNavigation();
    if (getGrid() != null) {
      updateList();
    }
  }

  @Override
  protected QueryParameters getQueryParameters() {
    // With a relation set, the URL carries only its id, e.g. id 42 gives relation=42. The
    // superclass parameters are used only when there is no relation.
    if (entityRelation != null) {
      Map<String, String> parameters = new HashMap<>();
      parameters.put("relation", entityRelation.getId().toString());
      return QueryParameters.simple(parameters);
    }
    return super.getQueryParameters();
  }

  @Override
  protected Boolean setQueryParameters(BeforeEvent event) {
    Boolean set = super.setQueryParameters(event);
    // Extra parameters are read only when the superclass accepted the request.
    if (set) {
      Map<String, List<String>> params = event.getLocation().getQueryParameters().getParameters();
      if (params.containsKey("returnEditorOpen")) {
        // Only the exact string "true" in the first value turns the flag on; any other value turns
        // it off.
        returnEditorOpen = "true".equals(params.get("returnEditorOpen").get(0));
      }
      // A relation already set takes precedence over the URL. An id the relation service cannot
      // find makes the whole method return false. Only this path makes the back button visible.
      if (queryParameters.containsKey("relation") && entityRelation == null) {
        Long idrelation = Long.valueOf(queryParameters.get("relation").get(0));
        Optional<EntityRelation> entityRelation = serviceRelation.getEntity(idrelation);
        if (entityRelation.isPresent()) {
          this.entityRelation = entityRelation.get();
          updateRelationNavigation();
          if (buttonBack != null) {
            buttonBack.setVisible(true);
          }
        } else {
          set = false;
        }
      }
    }
    return set;
  }

  @Override
  protected void translateView() {
    // The back-button text is rebuilt after the superclass translation, because it combines a
    // translated key with the relation's label.
    super.translateView();
    updateRelationNavigation();
  }

  protected void updateRelationNavigation() {
    // The button exists only after addHeaderComponents and the relation only once set, so either
    // may still be missing. A null label becomes an empty string.
    if (buttonBack != null && entityRelation != null) {
      buttonBack.setText(i18n("button.back")
          .prefix("global.")
          .params(Objects.toString(entityRelation.getLabel(), ""))
          .get());
    }
  }

  @Override
  protected void addHeaderComponents(FormLayout header) {
    super.addHeaderComponents(header);
    buttonBack = new Button(VaadinIcon.ARROW_LEFT.create());
    buttonBack.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
    buttonBack.addClassName("flow-workbench-back-button");
    buttonBack.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event -> navigateBack());
    // Stays hidden until a relation is loaded from the query parameters.
    buttonBack.setVisible(false);
    header.add(buttonBack);
    header.setColspan(buttonBack, 2);
  }

  @Override
  protected void setEditorStateVisible() {
    BaseEntityRelationForm<Entity, EntityRelation> formRelation = getFormRelation();
    if (formRelation != null) {
      formRelation.setEntityRelation(entityRelation);
    }
  }

  @Override
  protected Search getSearchGrid() {
    // The relation filter is added on top of the superclass search; without a relation, id 0 is
    // passed.
    Search search = super.getSearchGrid();
    fillSearchByIdRelation(search, getFilterRelationId());
    return search;
  }
  
  protected abstract void fillSearchByIdRelation(Search search, long relationId);

  private long getFilterRelationId(){
    // Defaults to 0 when no relation is set.
    long id = 0;
    if(entityRelation != null){
      id = entityRelation.getId();
    }
    return id;
  }
  
  /**
   * Takes a relation form rather than any form, so the unchecked cast in getFormRelation holds for
   * views initialized through this method.
   */
  protected void initializeRelationView(Grid<Entity> grid, BaseEntityRelationForm<Entity, EntityRelation> form) {
    initializeView(grid, form);
  }

  @SuppressWarnings("unchecked")
  private BaseEntityRelationForm<Entity, EntityRelation> getFormRelation() {
    return (BaseEntityRelationForm<Entity, EntityRelation>)getForm();
  }

  protected void navigateBack() {
    Map<String, String> parameters = new HashMap<>();
    // The target view gets action=select unless the view state asks for the editor to be reopened
    // on return. A relation must be set, since its id is read without a null check.
    if (getViewState().isReturnEditorOpen() == false) {
      parameters.put("action", "select");
    }
    // The raw Class cast lets the wildcard class returned by getViewRelationClass be passed to
    // navigate.
    navigationService.navigate((Class) getViewRelationClass(), entityRelation.getId(), QueryParameters.simple(parameters));
  }

  protected abstract Class<?> getViewRelationClass();

  protected void addDeleteColumn(Grid<Entity> grid) {
    // Adds a column keyed "actions", frozen at the grid's end, with one trash button per row. Each
    // button deletes its own row's entity after confirmation.
    grid.addComponentColumn((Serializable & ValueProvider<Entity, Component>) entity -> {
      Button deleteBtn = new Button(VaadinIcon.TRASH.create());
      deleteBtn.addThemeVariants(ButtonVariant.LUMO_ERROR, ButtonVariant.LUMO_TERTIARY);
      deleteBtn.setTooltipText(i18n("action.delete.tooltip").prefix("global.").get());
      deleteBtn.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable) event ->
              deleteEntityInteractive(entity));
      return deleteBtn;
    }).setKey("actions").setFlexGrow(0).setAutoWidth(true).setFrozenToEnd(true);
  }

  /**
   * Builds an icon-only ellipsis button whose context menu opens on a plain click. The tooltip and
   * the aria label share the translated "actions" text. The menu's single item deletes the given
   * entity after confirmation.
   */
  protected Button createDeleteActionMenu(Entity entity) {
    String actionsLabel = i18n("button.actions").prefix("global.").get();

    Button actionButton = new Button(VaadinIcon.ELLIPSIS_V.create());
    actionButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY, ButtonVariant.LUMO_ICON);
    actionButton.addClassName("entity-relation-action-menu");
    actionButton.setTooltipText(actionsLabel);
    actionButton.setAriaLabel(actionsLabel);

    ContextMenu actionMenu = new ContextMenu(actionButton);
    actionMenu.setOpenOnClick(true);
    actionMenu.getElement().getThemeList().add("entity-form-action-menu");

    MenuItem deleteItem = actionMenu.addItem(createDeleteActionMenuItem(),
        (ComponentEventListener<ClickEvent<MenuItem>> & Serializable) event -> deleteEntityInteractive(entity));
    deleteItem.addClassName("entity-form-action-menu-item-root");
    deleteItem.addThemeNames("error");

    return actionButton;
  }

  /**
   * Lays out the menu item as a trash icon and a translated label, centred in a row without
   * padding or spacing.
   */
  private HorizontalLayout createDeleteActionMenuItem() {
    Icon icon = VaadinIcon.TRASH.create();
    icon.addClassName("entity-form-action-menu-item-icon");

    Span label = new Span(i18n("button.delete").prefix("global.").get());
    label.addClassName("entity-form-action-menu-item-label");

    HorizontalLayout item = new HorizontalLayout(icon, label);
    item.addClassName("entity-form-action-menu-item");
    item.setPadding(false);
    item.setSpacing(false);
    item.setAlignItems(FlexComponent.Alignment.CENTER);
    return item;
  }

  /**
   * The delete runs only after the user confirms. The list is reloaded and a success notification
   * shown only if deleteEntity and updateList both finish. Any exception from either is caught and
   * shown as an error notification. The editor is not closed here.
   */
  protected void deleteEntityInteractive(Entity entity) {
    ConfirmDialog confirmDialog = new ConfirmDialog(
        i18n("dialog.confirm.delete.title").prefix("global.").get(),
        i18n("dialog.confirm.delete.message_single").prefix("global.").get(),
        i18n("button.delete").prefix("global.").get(),
        i18n("button.cancel").prefix("global.").get(),
        () ->  {
          try {
            getService().deleteEntity(entity);
            updateList();
            NotificationUtil.showSuccess(i18n("notification.delete.success").prefix("global.").get());
          } catch (Exception e) {
            NotificationUtil.showError(i18n("notification.delete.error").prefix("global.").get());
          }
        });
    confirmDialog.open();
  }

}
