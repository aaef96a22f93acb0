/*
 * Form for a contact edited in relation to a company. First name, last name and email fields sit
 * in one identity section, built in configureForm and labeled in translateForm. When a related
 * company is set, afterSetEntityRelation copies it onto the current contact, but only if the
 * contact has no company yet.
 */
package ch.horizon.ui.partner.form;

import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityRelationForm;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

public class ContactCompanyRelationForm extends FlowWorkbenchEntityRelationForm<Contact, Company> {

	TextField firstName;
	TextField lastName;
	EmailField email;

	private Div sectionIdentity;

	public ContactCompanyRelationForm() {
		super(Contact.class, "contactcompanyrelation");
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
	protected void afterSetEntityRelation(Company entityRelation) {
		// A null entity is skipped, and an existing company is kept rather than overwritten. For
		// example, a contact already linked to company A stays with A when relation B is set,
		// while a contact with no company receives B.
		Contact entity = getEntity();
		if (entity != null && entity.getCompany() == null) {
			entity.setCompany(entityRelation);
		}
	}

	private void configureVisualStructure() {
		// The two name fields get the primary style and email the regular field style, with email
		// taking the span-2 class.
		configureSection(sectionIdentity);
		addPrimaryFieldClass(firstName);
		addPrimaryFieldClass(lastName);
		addFieldClass(email);
		addSpan2Class(email);
		configureWorkbenchActionBar();
	}

}
