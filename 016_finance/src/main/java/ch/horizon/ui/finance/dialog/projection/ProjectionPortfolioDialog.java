/*
 * Wraps a ProjectionPortfolioForm in a BaseEntityDialog for adding or editing one portfolio member
 * of a projection. The service and form are assigned before initialize is called. configureDialog
 * wires the form's save, delete and close events to the service and to closing the dialog. Save
 * persists the entity and closes. Delete removes only entities that already have an id, then
 * closes. Callers can register further save and delete listeners on the same form.
 */
package ch.horizon.ui.finance.dialog.projection;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.ui.base.dialog.BaseEntityDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.finance.form.projection.ProjectionPortfolioForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.data.provider.DataProvider;

import java.util.List;
import java.util.Set;

/**
 * Dialog for editing ProjectionPortfolio entities
 */
public class ProjectionPortfolioDialog extends BaseEntityDialog<ProjectionPortfolio> {

    private final ProjectionPortfolioForm form;
    private final ProjectionPortfolioService service;

    public ProjectionPortfolioDialog(ProjectionPortfolio member, Projection projection,
            Set<Persona> involvedPersonas, List<PortfolioSnapshot> portfolioSnapshots,
            DataProvider<Portfolio, String> portfolioDataProvider,
            ProjectionPortfolioService memberService) {
        super(ProjectionPortfolio.class);

        // Store service
        this.service = memberService;

        // Create form with involved personas and snapshots
        form = new ProjectionPortfolioForm(involvedPersonas, portfolioSnapshots, portfolioDataProvider);
        // The projection is set as the relation of the form, giving the member its owning
        // projection.
        form.setEntityRelation(projection);

        // Initialize dialog
        initialize();

        // Set the entity
        edit(member);
        this.setWidth("600px");
    }

    @Override
    protected void configureDialog() {
        // Add event listeners to the form
        form.addListener(BaseEntityForm.SaveEvent.class,
                (ComponentEventListener<BaseEntityForm.SaveEvent>) event -> {
                    // The entity comes from the event and is cast, since the event exposes a
                    // general entity type.
                    service.saveEntity((ProjectionPortfolio) event.getEntity());
                    close();
                });

        form.addListener(BaseEntityForm.DeleteEvent.class,
                (ComponentEventListener<BaseEntityForm.DeleteEvent>) event -> {
                    // Only delete if it's an existing entity
                    if (event.getEntity().getId() != null) {
                        service.deleteEntity((ProjectionPortfolio) event.getEntity());
                    }
                    // The dialog closes whether or not anything was deleted, so deleting an
                    // unsaved member just discards it.
                    close();
                });

        form.addListener(BaseEntityForm.CloseEvent.class,
                (ComponentEventListener<BaseEntityForm.CloseEvent>) event -> {
                    close();
                });

        // Initialize dialog with the form
        initializeDialog(form);
    }

    /**
     * Binds the dialog to a member. A member without an id switches the form to new mode. The
     * header shows the portfolio name, or a generic add title while no portfolio is chosen.
     */
    public void edit(ProjectionPortfolio member) {
        form.setEntity(member);
        form.setMode(member.getId() == null);
        if (member.getPortfolio() != null) {
            setHeaderTitle(member.getPortfolio().getName());
        } else {
            setHeaderTitle(i18n("projection.form.headertext.add").get());
        }
    }

    /**
     * Lets callers react to saves, e.g. to refresh a list; the listener is registered on the same
     * form event as the built-in save handler.
     */
    public void addSaveListener(ComponentEventListener<BaseEntityForm.SaveEvent> listener) {
        form.addListener(BaseEntityForm.SaveEvent.class, listener);
    }

    public void addDeleteListener(ComponentEventListener<BaseEntityForm.DeleteEvent> listener) {
        form.addListener(BaseEntityForm.DeleteEvent.class, listener);
    }
}
