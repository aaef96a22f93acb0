/*
 * Edits one RecurringStream in a dialog built around a RecurringStreamForm and writes changes
 * through RecurringStreamService. The form is created with persona and portfolio providers and
 * bound to a single projection at construction. edit() fills the form and opens the dialog. Save
 * and delete events from the form persist or remove the entity and then close the dialog, and a
 * close event just closes it. Callers can hook further save or delete listeners onto the same
 * form.
 */
package ch.horizon.ui.finance.dialog.cashflow;

import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.ui.base.dialog.BaseEntityDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.finance.form.cashflow.RecurringStreamForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.data.provider.DataProvider;

import java.io.Serializable;

public class RecurringStreamDialog extends BaseEntityDialog<RecurringStream> {

    private final RecurringStreamForm form;
    private final RecurringStreamService service;

    public RecurringStreamDialog(RecurringStreamService service,
                                 DataProvider<Persona, String> personaProvider,
                                 DataProvider<Portfolio, String> portfolioProvider,
                                 Projection projection) {
        super(RecurringStream.class);
        this.service = service;

        // Both fields are assigned before initialize(), since the handlers registered in
        // configureDialog read the service and the form.
        this.form = new RecurringStreamForm(personaProvider, portfolioProvider);
        form.setEntityRelation(projection);

        initialize();

        setWidth("600px");
    }

    @Override
    protected void configureDialog() {
        // Casting the lambda to the listener type and Serializable together keeps the handler
        // serializable with the component. The dialog closes only if saveEntity finishes without
        // throwing.
        form.addListener(BaseEntityForm.SaveEvent.class, (ComponentEventListener<BaseEntityForm.SaveEvent> & Serializable) e -> {
            service.saveEntity((RecurringStream) e.getEntity());
            close();
        });

        // Deletion trusts the form's entity to be a RecurringStream; close() is skipped if
        // deleteEntity throws.
        form.addListener(BaseEntityForm.DeleteEvent.class, (ComponentEventListener<BaseEntityForm.DeleteEvent> & Serializable) e -> {
            service.deleteEntity((RecurringStream) e.getEntity());
            close();
        });

        form.addListener(BaseEntityForm.CloseEvent.class, (ComponentEventListener<BaseEntityForm.CloseEvent> & Serializable) e -> close());

        initializeDialog(form);
    }

    public void edit(RecurringStream stream) {
        form.setEntity(stream);
        // A null id marks an unsaved stream, so setMode receives true for a new one and false for
        // an existing one with, say, id 7.
        form.setMode(stream.getId() == null);
        open();
    }

    /**
     * Registered next to, not instead of, the internal save handler.
     */
    public void addSaveListener(ComponentEventListener<BaseEntityForm.SaveEvent> listener) {
        form.addListener(BaseEntityForm.SaveEvent.class, listener);
    }

    public void addDeleteListener(ComponentEventListener<BaseEntityForm.DeleteEvent> listener) {
        form.addListener(BaseEntityForm.DeleteEvent.class, listener);
    }
}
