/*
 * Edits a FinancialGoal through a FinancialGoalForm hosted in a dialog, delegating persistence to
 * FinancialGoalService. Unlike the cashflow dialogs, only a persona provider feeds the form. The
 * projection is attached once in the constructor. edit() fills the form and opens the dialog, and
 * the form's save, delete and close events call the service where needed and close it.
 */
package ch.horizon.ui.finance.dialog.plan;

import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.ui.base.dialog.BaseEntityDialog;
import ch.horizon.ui.base.form.BaseEntityForm;
import ch.horizon.ui.finance.form.plan.FinancialGoalForm;

import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.data.provider.DataProvider;

import java.io.Serializable;

public class FinancialGoalDialog extends BaseEntityDialog<FinancialGoal> {

    private final FinancialGoalForm form;
    private final FinancialGoalService service;

    public FinancialGoalDialog(FinancialGoalService service,
                               DataProvider<Persona, String> personaProvider,
                               Projection projection) {
        super(FinancialGoal.class);
        this.service = service;

        // The form exists and carries the projection before initialize(), so the listeners set up
        // in configureDialog can rely on it.
        this.form = new FinancialGoalForm(personaProvider);
        form.setEntityRelation(projection);

        initialize();

        setWidth("600px");
    }

    @Override
    protected void configureDialog() {
        // The intersection cast lets the lambda also be Serializable. Closing follows a successful
        // save only; an exception from saveEntity keeps the dialog open.
        form.addListener(BaseEntityForm.SaveEvent.class, (ComponentEventListener<BaseEntityForm.SaveEvent> & Serializable) e -> {
            service.saveEntity((FinancialGoal) e.getEntity());
            close();
        });

        form.addListener(BaseEntityForm.DeleteEvent.class, (ComponentEventListener<BaseEntityForm.DeleteEvent> & Serializable) e -> {
            service.deleteEntity((FinancialGoal) e.getEntity());
            close();
        });

        form.addListener(BaseEntityForm.CloseEvent.class, (ComponentEventListener<BaseEntityForm.CloseEvent> & Serializable) e -> close());

        initializeDialog(form);
    }

    public void edit(FinancialGoal goal) {
        form.setEntity(goal);
        // true when the goal has no id yet (new), false for a stored goal such as one with id 3.
        form.setMode(goal.getId() == null);
        open();
    }

    /**
     * Extra save listener on the form, added alongside the dialog's own handler.
     */
    public void addSaveListener(ComponentEventListener<BaseEntityForm.SaveEvent> listener) {
        form.addListener(BaseEntityForm.SaveEvent.class, listener);
    }

    public void addDeleteListener(ComponentEventListener<BaseEntityForm.DeleteEvent> listener) {
        form.addListener(BaseEntityForm.DeleteEvent.class, listener);
    }
}
