/*
 * Edit form for a contact, with name and email fields in an identity section and a company combo
 * box in a separate assignment section. The company choices come from the data provider passed to
 * the constructor. Each company is displayed through its label. translateForm labels all four
 * fields and both section headings.
 */
package ch.horizon.ui.partner.form;

import ch.horizon.partner.model.Company;
import ch.horizon.partner.model.Contact;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.EmailField;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.provider.DataProvider;

public class ContactForm extends FlowWorkbenchEntityForm<Contact> {

	private final DataProvider<Company, String> companyDataProvider;

	TextField firstName;
	TextField lastName;
	EmailField email;
	ComboBox<Company> company;

	private Div sectionIdentity;
	private Div sectionAssignment;

	public ContactForm(DataProvider<Company, String> companyDataProvider) {
		super(Contact.class, "contact");
		// The provider is stored before initialize() is called, so it is already set for any form
		// setup that initialize performs.
		this.companyDataProvider = companyDataProvider;
		initialize();
	}

	@Override
	protected void configureForm() {
		firstName = new TextField();
		lastName = new TextField();
		email = new EmailField();
		company = new ComboBox<>();

		// Because the provider is filtered by String, the text typed into the combo box is passed
		// to it as the filter when fetching companies.
		company.setItems(companyDataProvider);
		// Company::getLabel supplies the text for both the dropdown entries and the selected
		// value.
		company.setItemLabelGenerator(Company::getLabel);

		configureWorkbenchLayout();
		sectionIdentity = createSectionLead("section.identity");
		sectionAssignment = createSectionLead("section.assignment");
		// The section leads and fields are passed in display order: identity lead, the three
		// identity fields, assignment lead, then the company combo box.
		initializeForm(sectionIdentity, firstName, lastName, email, sectionAssignment, company);
		configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<Contact> binder) {
		super.translateForm(binder);
		firstName.setLabel(i18n("firstName").get());
		lastName.setLabel(i18n("lastName").get());
		email.setLabel(i18n("email").get());
		company.setLabel(i18n("company").get());

		translateSectionLead(sectionIdentity, "section.identity");
		// Both section headings are translated with the same keys used when they were created in
		// configureForm.
		translateSectionLead(sectionAssignment, "section.assignment");
	}

	private void configureVisualStructure() {
		configureSection(sectionIdentity);
		configureSection(sectionAssignment);
		addPrimaryFieldClass(firstName);
		addPrimaryFieldClass(lastName);
		addFieldClass(email);
		addSpan2Class(email);
		addFieldClass(company);
		addSpan2Class(company);
		configureWorkbenchActionBar();
	}

}
