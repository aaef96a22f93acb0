/*
 * Adapts the entity workbench to grids whose rows are DTOs rather than entities. A row is turned
 * back into its entity by an id search on the service. Opening an entity for editing clears any
 * grid selection instead of selecting a row.
 */
package ch.horizon.ui.base.workbench;

import ch.horizon.core.data.base.domain.BaseSearch;
import ch.horizon.core.data.base.dto.BaseDto;
import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.navigation.NavigationService;

import java.util.Optional;

public abstract class FlowWorkbenchEntityDtoView<
        Dto extends BaseDto,
        Entity extends BaseEntity,
        Search extends BaseSearch,
        Service extends BaseEntityService<Entity, Search>>
        extends FlowWorkbenchEntityView<Dto, Entity, Search, Service> {

    protected FlowWorkbenchEntityDtoView(Class<Entity> entityClass, Class<Search> searchClass,
                                         Service service, NavigationService navigationService,
                                         String workbenchName) {
        super(entityClass, searchClass, service, navigationService, workbenchName);
    }

    @Override
    protected Optional<Entity> resolveEntity(Dto gridItem) {
        // The grid item is never edited directly. The entity is looked up again through the
        // service, using the search built from the DTO's id.
        return getService().findOneBy(getSearchById(gridItem.getId()));
    }

    @Override
    protected void selectInGrid(Entity entityToEdit) {
        // Dto-backed views do not bind editor and grid selection directly.
        if (!getGrid().getSelectedItems().isEmpty()) {
            getGrid().deselectAll();
        }
    }
}
