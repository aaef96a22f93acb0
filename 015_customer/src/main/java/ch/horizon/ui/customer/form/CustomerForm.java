/*
 * Defines the edit form for a Customer in the "customer" workbench, with a customer number and
 * first and last name fields grouped in one identity section. configureForm creates the fields and
 * the section, and translateForm sets their labels. Because translateForm uses objects that
 * configureForm creates, configureForm must run first or the labels fail on null fields.
 */
package ch.horizon.ui.customer.form;

import ch.horizon.customer.model.Customer;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

/**
 * Form for customers.
 */
public class CustomerForm extends FlowWorkbenchEntityForm<Customer> {

    /**
     * These fields stay null until configureForm creates them.
     */
    TextField customerNumber;
    TextField firstName;
    TextField lastName;

    /**
     * Same workbench name that CustomerView passes to its own base constructor.
     */
    private static final String WORKBENCH_NAME = "customer";

    private Div sectionIdentity;

    /**
     * Constructs the form.
     */
    public CustomerForm() {
        super(Customer.class, WORKBENCH_NAME);
        initialize();
    }

    @Override
    protected void configureForm() {
        customerNumber = new TextField();
        firstName = new TextField();
        lastName = new TextField();

        // The fields exist by this point because initializeForm below receives them.
        configureWorkbenchLayout();

        // The key "section.identity" is repeated in translateForm, so both places must change
        // together.
        sectionIdentity = createSectionLead("section.identity");
        initializeForm(sectionIdentity, customerNumber, firstName, lastName);
        configureVisualStructure();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void translateForm(Binder<Customer> binder) {
        super.translateForm(binder);
        // Labels are set only here and never in configureForm.
        customerNumber.setLabel(i18n("customerNumber").get());
        firstName.setLabel(i18n("firstName").get());
        lastName.setLabel(i18n("lastName").get());

        translateSectionLead(sectionIdentity, "section.identity");
    }

    /**
     * Runs last in configureForm, after initializeForm has placed the section and fields that it
     * styles. The action bar is configured at the very end.
     */
    private void configureVisualStructure() {
        configureSection(sectionIdentity);
        addPrimaryFieldClass(customerNumber);
        addPrimaryFieldClass(firstName);
        addPrimaryFieldClass(lastName);
        configureWorkbenchActionBar();
    }
}
