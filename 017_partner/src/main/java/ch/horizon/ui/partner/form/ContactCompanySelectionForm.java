/*
 * Form for a contact while a company is being selected for it. It has the same first name, last
 * name and email fields in an identity section as the relation form. setEntitySelection writes the
 * chosen company into the contact with no condition, so any company already set is replaced.
 */
package ch.horizon.ui.partner.form;

import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntitySelectionForm;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

public class ContactCompanySelectionForm extends FlowWorkbenchEntitySelectionForm<Contact, Company> {

	TextField firstName;
	TextField lastName;
	EmailField email;

	private Div sectionIdentity;

	public ContactCompanySelectionForm() {
		super(Contact.class, "contactcompanyselection");
		initialize();
	}

	@Override
	protected void configureForm() {
		firstName = new TextField();
		lastName = new TextField();
		email = new EmailField();

		configureWorkbenchLayout();
		sectionIdentity = createSectionLead("section.identity");
		initializeForm(sectionIdentity, firstName, lastName, email);
		configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<Contact> binder) {
		super.translateForm(binder);
		firstName.setLabel(i18n("firstName").get());
		lastName.setLabel(i18n("lastName").get());
		email.setLabel(i18n("email").get());

		translateSectionLead(sectionIdentity, "section.identity");
	}

	@Override
	protected void setEntitySelection(Contact entity, Company entitySelection) {
		// Unlike the relation form there is no null or existing-company check, so entity must be
		// non-null here, and the selected value is passed to setCompany as given.
		entity.setCompany(entitySelection);
	}

	private void configureVisualStructure() {
		configureSection(sectionIdentity);
		addPrimaryFieldClass(firstName);
		addPrimaryFieldClass(lastName);
		addFieldClass(email);
		addSpan2Class(email);
		// The action bar is configured last, after the section and field classes are applied.
		configureWorkbenchActionBar();
	}

}
