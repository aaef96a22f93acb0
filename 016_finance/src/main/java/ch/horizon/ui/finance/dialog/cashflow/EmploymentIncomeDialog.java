/*
 * Wraps an EmploymentIncomeForm in a dialog and stores its result through EmploymentIncomeService.
 * The constructor builds the form from persona and portfolio providers and hands it the
 * projection. edit() loads an income into the form and opens the dialog. The form's save, delete
 * and close events then call the service and shut the dialog. Listeners added with addSaveListener
 * or addDeleteListener receive the same form events.
 */
package ch.horizon.ui.finance.dialog.cashflow;

import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.ui.base.dialog.BaseEntityDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.finance.form.cashflow.EmploymentIncomeForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.data.provider.DataProvider;

import java.io.Serializable;

public class EmploymentIncomeDialog extends BaseEntityDialog<EmploymentIncome> {

    private final EmploymentIncomeForm form;
    private final EmploymentIncomeService service;

    public EmploymentIncomeDialog(EmploymentIncomeService service,
                                  DataProvider<Persona, String> personaProvider,
                                  DataProvider<Portfolio, String> portfolioProvider,
                                  Projection projection) {
        super(EmploymentIncome.class);
        this.service = service;

        // The form is built and given the projection before initialize(), so configureDialog,
        // whose listeners use both fields, finds them set; edit() never changes the projection
        // afterwards.
        this.form = new EmploymentIncomeForm(personaProvider, portfolioProvider);
        form.setEntityRelation(projection);

        initialize();

        setWidth("700px");
    }

    @Override
    protected void configureDialog() {
        // The intersection cast makes the lambda implement Serializable as well as the listener
        // interface. close() runs only after saveEntity returns, so a throwing save leaves the
        // dialog open.
        form.addListener(BaseEntityForm.SaveEvent.class, (ComponentEventListener<BaseEntityForm.SaveEvent> & Serializable) e -> {
            // The cast assumes the form only ever holds an EmploymentIncome, as edit() supplies;
            // anything else throws ClassCastException.
            service.saveEntity((EmploymentIncome) e.getEntity());
            close();
        });

        form.addListener(BaseEntityForm.DeleteEvent.class, (ComponentEventListener<BaseEntityForm.DeleteEvent> & Serializable) e -> {
            service.deleteEntity((EmploymentIncome) e.getEntity());
            close();
        });

        form.addListener(BaseEntityForm.CloseEvent.class, (ComponentEventListener<BaseEntityForm.CloseEvent> & Serializable) e -> close());

        initializeDialog(form);
    }

    public void edit(EmploymentIncome income) {
        form.setEntity(income);
        // Passes true only for an income without an id, i.e. one not yet stored: a freshly created
        // income gives true, one loaded with id 42 gives false.
        form.setMode(income.getId() == null);
        open();
    }

    /**
     * Adds a listener beside the dialog's own save handler rather than replacing it.
     */
    public void addSaveListener(ComponentEventListener<BaseEntityForm.SaveEvent> listener) {
        form.addListener(BaseEntityForm.SaveEvent.class, listener);
    }

    public void addDeleteListener(ComponentEventListener<BaseEntityForm.DeleteEvent> listener) {
        form.addListener(BaseEntityForm.DeleteEvent.class, listener);
    }
}
