/*
 * Edit form for a company with a single name text field under an identity section heading. The
 * constructor passes the entity class and the form key to the base form, then calls initialize.
 * configureForm creates the field and section, and translateForm sets their labels from i18n keys.
 */
package ch.horizon.ui.partner.form;

import ch.horizon.partner.model.Company;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;

public class CompanyForm extends FlowWorkbenchEntityForm<Company> {

	TextField name;

	private Div sectionIdentity;

	public CompanyForm() {
		super(Company.class, "company");
		initialize();
	}

	@Override
	protected void configureForm() {
		// The field must exist here, because translateForm and configureVisualStructure
		// dereference it.
		name = new TextField();

		configureWorkbenchLayout();
		sectionIdentity = createSectionLead("section.identity");
		initializeForm(sectionIdentity, name);
		configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<Company> binder) {
		super.translateForm(binder);
		name.setLabel(i18n("name").get());

		translateSectionLead(sectionIdentity, "section.identity");
	}

	private void configureVisualStructure() {
		configureSection(sectionIdentity);
		addPrimaryFieldClass(name);
		addSpan2Class(name);
		configureWorkbenchActionBar();
	}

}
