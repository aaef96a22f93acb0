/*
 * Builds the admin tenant editor: the base class creates and binds the fields, and this subclass
 * groups them under three translated section headings, styles them and adds an action bar through
 * a workbench helper, and reports admin mode.
 */
package ch.horizon.tenant.ui.form;

import ch.horizon.tenant.model.Tenant;
import ch.horizon.ui.base.workbench.FlowWorkbenchFormHelper;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.data.binder.Binder;

/**
 * Admin form for creating and editing Tenant entities.
 *
 * <p>Admin mode behavior:</p>
 * <ul>
 *   <li>identifier is always read-only</li>
 *   <li>type is read-only for SYSTEM tenants; other fields are editable</li>
 * </ul>
 *
 * @see TenantBaseForm for shared field definitions and base logic
 */
public class TenantAdminForm extends TenantBaseForm {

	private static final String WORKBENCH_NAME = "tenant";

	/**
	 * Resolves section keys through the form's own i18n lookup with no extra prefix, whereas the
	 * profile form prepends tenant.profile.form.
	 */
	private final FlowWorkbenchFormHelper workbenchFormHelper = new FlowWorkbenchFormHelper(this,
			TenantAdminForm.WORKBENCH_NAME, (key) -> this.i18n(key).get());

	private Div sectionOrganization;
	private Div sectionBilling;
	private Div sectionStatus;

	public TenantAdminForm() {
		super(TenantAdminForm.WORKBENCH_NAME);
		// Called in the subclass constructor because Java assigns field initializers such as
		// workbenchFormHelper only after super() returns, so the helper already exists when
		// configuration runs.
		this.initialize();
	}

	@Override
	public String getSize() {
		return "40rem";
	}

	@Override
	protected void configureForm() {
		// Must run first: it creates the field components that initializeForm and
		// configureVisualStructure use, and they are null before that.
		super.configureForm();
		this.workbenchFormHelper.configureWorkbenchLayout();

		this.sectionOrganization = this.workbenchFormHelper.createSectionLead("section.organization");
		this.sectionBilling = this.workbenchFormHelper.createSectionLead("section.billing");
		this.sectionStatus = this.workbenchFormHelper.createSectionLead("section.status");

		// Each section lead is passed ahead of the fields it heads: organization with identifier,
		// name and type, billing with legal name and tax ID, and status with status.
		this.initializeForm(this.sectionOrganization, this.identifier, this.name, this.type, this.sectionBilling,
				this.legalName, this.taxId, this.sectionStatus, this.status);
		this.configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<Tenant> binder) {
		super.translateForm(binder);
		this.workbenchFormHelper.translateSectionLead(this.sectionOrganization, "section.organization");
		this.workbenchFormHelper.translateSectionLead(this.sectionBilling, "section.billing");
		this.workbenchFormHelper.translateSectionLead(this.sectionStatus, "section.status");
	}

	@Override
	protected boolean isAdminMode() {
		// Returning true makes the base setEntity leave type editable except for SYSTEM tenants.
		return true;
	}

	private void configureVisualStructure() {
		this.workbenchFormHelper.configureSection(this.sectionOrganization);
		this.workbenchFormHelper.configureSection(this.sectionBilling);
		this.workbenchFormHelper.configureSection(this.sectionStatus);

		this.workbenchFormHelper.addPrimaryFieldClass(this.identifier);
		this.workbenchFormHelper.addPrimaryFieldClass(this.name);
		this.workbenchFormHelper.addFieldClass(this.type);
		this.workbenchFormHelper.addSpan2Class(this.type);
		this.workbenchFormHelper.addFieldClass(this.legalName);
		this.workbenchFormHelper.addFieldClass(this.taxId);
		this.workbenchFormHelper.addFieldClass(this.status);

		this.workbenchFormHelper.configureWorkbenchActionBar();
	}
}
