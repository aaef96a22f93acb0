/*
 * A dialog for editing a target allocation that belongs to a projection. It passes the entity
 * class, the allocation service, a new form and the owning projection to the shared
 * relation-dialog base.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.service.projection.ProjectionTargetAllocationService;
import ch.horizon.ui.base.dialog.BaseEntityRelationDialog;
import ch.horizon.ui.finance.form.projection.ProjectionTargetAllocationForm;

public class ProjectionTargetAllocationDialog extends BaseEntityRelationDialog<ProjectionTargetAllocation, Projection> {

    public ProjectionTargetAllocationDialog(ProjectionTargetAllocationService service,
                                            Projection projection) {
        super(ProjectionTargetAllocation.class, service, new ProjectionTargetAllocationForm(), projection);
        // Called last, after the base constructor has received the entity class, the service, the
        // form and the parent projection.
        initialize();
    }
}
