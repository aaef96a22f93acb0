/*
 * Base view whose grid shows DTOs instead of entities. Each grid item is turned back into its
 * entity by asking the service for the record whose id matches the item's id.
 */
package ch.horizon.ui.base.view;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.dto.BaseDto;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.navigation.NavigationService;

import java.util.Optional;

public abstract class BaseEntityDtoView<Dto extends BaseDto, Entity extends BaseEntity, Search extends BaseSearch, Service extends BaseEntityService<Entity, Search>> extends BaseEntityView<Dto, Entity, Search, Service> {

  public BaseEntityDtoView(Class<Entity> entityClass, Class<Search> searchClass, Service service, NavigationService navigationService) {
    super(entityClass, searchClass, service, navigationService);
  }

  @Override
  protected Optional<Entity> resolveEntity(Dto gridItem) {
    return getService().findOneBy(getSearchById(gridItem.getId()));
  }

  @Override
  protected void selectInGrid(Entity entity) {
    if (getGrid().getSelectedItems().isEmpty() == false) {
      getGrid().deselectAll();
    }
  }
}
