/*
 * Builds the self-service tenant editor from the shared tenant fields. It uses the same three
 * sections as the admin form, but with profile-prefixed keys, a hidden delete button, and helper
 * texts on the fields the base class locks outside admin mode.
 */
package ch.horizon.tenant.ui.form;

import ch.horizon.tenant.model.Tenant;
import ch.horizon.ui.base.workbench.FlowWorkbenchFormHelper;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.html.Div;
import com.vaadin.flow.data.binder.Binder;

/**
 * Profile variant of the tenant form for self-service editing by the tenant's own users.
 *
 * <p>Profile mode behavior:</p>
 * <ul>
 *   <li>identifier, status, type: always read-only</li>
 *   <li>name, legalName, taxId: editable</li>
 *   <li>Delete button: always hidden</li>
 * </ul>
 *
 * @see TenantBaseForm for shared field definitions and base logic
 */
public class TenantProfileForm extends TenantBaseForm {

	private static final String WORKBENCH_NAME = "tenantprofile";

	/**
	 * Prefixes every section key, so createSectionLead("section.status") resolves
	 * tenant.profile.form.section.status.
	 */
	private final FlowWorkbenchFormHelper workbenchFormHelper = new FlowWorkbenchFormHelper(this,
			TenantProfileForm.WORKBENCH_NAME, (key) -> this.i18n(key).prefix("tenant.profile.form.").get());

	private Div sectionOrganization;
	private Div sectionBilling;
	private Div sectionStatus;

	public TenantProfileForm() {
		super(TenantProfileForm.WORKBENCH_NAME);
		// Called after super() so that the helper field initializer has already run.
		this.initialize();
	}

	@Override
	public String getSize() {
		return "40rem";
	}

	@Override
	protected void configureForm() {
		super.configureForm();
		this.addButtonNotVisibleAlways(this.getDeleteButton());
		this.workbenchFormHelper.configureWorkbenchLayout(true);

		this.sectionOrganization = this.workbenchFormHelper.createSectionLead("section.organization");
		this.sectionBilling = this.workbenchFormHelper.createSectionLead("section.billing");
		this.sectionStatus = this.workbenchFormHelper.createSectionLead("section.status");

		// Passes the same component order as the admin form, so both variants lay out their
		// sections alike and differ only in keys and editability.
		this.initializeForm(this.sectionOrganization, this.identifier, this.name, this.type, this.sectionBilling,
				this.legalName, this.taxId, this.sectionStatus, this.status);
		this.configureVisualStructure();
	}

	@Override
	protected void translateForm(Binder<Tenant> binder) {
		super.translateForm(binder);
		// These helper texts explain why identifier, type and status cannot be changed: with
		// isAdminMode false, the base setEntity marks all three read-only whenever a non-null
		// entity is set.
		this.identifier.setHelperText(this.i18n("identifier.readonly.help").prefix("tenant.profile.form.").get());
		this.type.setHelperText(this.i18n("type.readonly.help").prefix("tenant.profile.form.").get());
		this.status.setHelperText(this.i18n("status.readonly.help").prefix("tenant.profile.form.").get());
		// Unlike the three helper texts above, the tooltip key carries no explicit prefix.
		this.type.setTooltipText(this.i18n("type.help").get());
		this.workbenchFormHelper.translateSectionLead(this.sectionOrganization, "section.organization");
		this.workbenchFormHelper.translateSectionLead(this.sectionBilling, "section.billing");
		this.workbenchFormHelper.translateSectionLead(this.sectionStatus, "section.status");
	}

	@Override
	protected boolean isAdminMode() {
		// Returning false makes the base setEntity lock identifier, type and status for any
		// non-null entity, while name, legal name and tax ID stay editable.
		return false;
	}

	private void configureVisualStructure() {
		this.workbenchFormHelper.configureSection(this.sectionOrganization);
		this.workbenchFormHelper.configureSection(this.sectionBilling);
		this.workbenchFormHelper.configureSection(this.sectionStatus);

		this.workbenchFormHelper.addPrimaryFieldClass(this.identifier);
		this.workbenchFormHelper.addPrimaryFieldClass(this.name);
		this.workbenchFormHelper.addFieldClass(this.type);
		// Only type gets the span-2 class on top of the field class, matching the admin form.
		this.workbenchFormHelper.addSpan2Class(this.type);
		this.workbenchFormHelper.addFieldClass(this.legalName);
		this.workbenchFormHelper.addFieldClass(this.taxId);
		this.workbenchFormHelper.addFieldClass(this.status);

		this.workbenchFormHelper.configureWorkbenchActionBar();
	}
}
