package ch.horizon.tenant.ui.form;

import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.model.TenantStatus;
import ch.horizon.tenant.model.TenantType;
import ch.horizon.ui.base.workbench.FlowWorkbenchEntityForm;

import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.radiobutton.RadioButtonGroup;
import com.vaadin.flow.component.radiobutton.RadioGroupVariant;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.function.SerializablePredicate;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

/**
 * Base form providing shared field definitions, form configuration logic, and binder setup for the tenant feature.
 * Used by {@link TenantAdminForm} and {@link TenantProfileForm}.
 * <p>
 * <b>Fields:</b>
 * <ul>
 *   <li>{@code identifier} - read-only TextField</li>
 *   <li>{@code name} - TextField</li>
 *   <li>{@code type} - RadioButtonGroup with all tenant types</li>
 *   <li>{@code legalName} - TextField, conditionally visible when type is BUSINESS</li>
 *   <li>{@code taxId} - TextField, conditionally visible when type is BUSINESS</li>
 *   <li>{@code status} - ComboBox with all tenant statuses</li>
 * </ul>
 * <p>
 * Subclasses override {@link #isAdminMode()} to control field editability.
 *
 * @see TenantAdminForm for the admin form variant
 */
public abstract class TenantBaseForm extends FlowWorkbenchEntityForm<Tenant> {

	/**
	 * Read-only identifier field.
	 */
	protected TextField identifier;
	/**
	 * Tenant name field, always editable.
	 */
	protected TextField name;
	/**
	 * Radio button group for selecting the tenant type.
	 */
	protected RadioButtonGroup<TenantType> type;
	/**
	 * Legal name field, only visible when tenant type is BUSINESS.
	 */
	protected TextField legalName;
	/**
	 * Tax ID field, only visible when tenant type is BUSINESS.
	 */
	protected TextField taxId;
	/**
	 * Status ComboBox; read-only outside admin mode.
	 */
	protected ComboBox<TenantStatus> status;

	/**
	 * Creates a new TenantBaseForm for the given workbench name.
	 *
	 * @param workbenchName the workbench identifier (e.g. "tenant" or "tenantprofile")
	 */
	public TenantBaseForm(String workbenchName) {
		super(Tenant.class, workbenchName);
	}

	/**
	 * Instantiates all form field components and configures visibility rules based on the selected tenant type.
	 */
	@Override
	protected void configureForm() {
		this.identifier = new TextField();
		// Set read-only once here. setEntity never clears this flag, so identifier stays read-only
		// in both modes.
		this.identifier.setReadOnly(true);

		this.name = new TextField();

		this.type = new RadioButtonGroup<>();
		this.type.setItems(TenantType.values());
		this.type.addThemeVariants(RadioGroupVariant.LUMO_VERTICAL);

		this.legalName = new TextField();
		this.taxId = new TextField();

		this.status = new ComboBox<>();
		this.status.setItems(TenantStatus.values());

		// Visibility follows the current radio value. Legal name and tax ID are hidden for every
		// non-BUSINESS value, including no selection.
		this.bindVisibility(this.type, this.legalName, val -> TenantType.BUSINESS.equals(val));
		this.bindVisibility(this.type, this.taxId, val -> TenantType.BUSINESS.equals(val));
	}

	/**
	 * Translates all field labels using the current workbench i18n context.
	 */
	@Override
	protected void translateForm(Binder<Tenant> binder) {
		super.translateForm(binder);

		this.identifier.setLabel(this.i18n("identifier").get());
		this.name.setLabel(this.i18n("name").get());
		this.type.setLabel(this.i18n("type").get());
		this.type.setItemLabelGenerator(
				(ItemLabelGenerator<TenantType> & Serializable) (value) -> this.i18n(value.name().toLowerCase())
						.prefix("tenant.type.").get());
		this.legalName.setLabel(this.i18n("legal_name").get());
		this.taxId.setLabel(this.i18n("tax_id").get());
		this.status.setLabel(this.i18n("status").get());
	}

	/**
	 * Binds form fields to the tenant entity; legal name and tax ID are only stored for BUSINESS tenants.
	 */
	@Override
	protected void configureBinder(Binder<Tenant> binder) {
		// Bound before legalName and taxId because their setters read the entity's type to decide
		// whether to keep a value.
		binder.forField(this.type)
				.bind((ValueProvider<Tenant, TenantType> & Serializable) (Tenant::getType),
						(Setter<Tenant, TenantType> & Serializable) (Tenant::setType));

		Binder.Binding<Tenant, String> legalNameBinding = binder.forField(this.legalName).bind(
				(ValueProvider<Tenant, String> & Serializable) Tenant::getLegalName,
				(Setter<Tenant, String> & Serializable) ((t, v) -> t.setLegalName(
						TenantType.BUSINESS.equals(t.getType()) ? v : null)));
		// Always applied, even while the field is hidden for non-BUSINESS types. This way the
		// setter still runs and writes the null.
		legalNameBinding.setIsAppliedPredicate(
				(SerializablePredicate<Binder.Binding<Tenant, String>> & Serializable) (binding) -> true);

		Binder.Binding<Tenant, String> taxIdBinding = binder.forField(this.taxId).bind(
				(ValueProvider<Tenant, String> & Serializable) Tenant::getTaxId,
				(Setter<Tenant, String> & Serializable) ((t, v) -> t.setTaxId(
						TenantType.BUSINESS.equals(t.getType()) ? v : null)));
		taxIdBinding.setIsAppliedPredicate(
				(SerializablePredicate<Binder.Binding<Tenant, String>> & Serializable) (binding) -> true);
	}

	/**
	 * Configures the form based on the current edit mode and the type of the given tenant.
	 * <p>
	 * In non-admin mode all fields except {@code name}, {@code legalName}, and {@code taxId} are read-only.
	 * In admin mode, {@code identifier} is always read-only and {@code type} is read-only only for SYSTEM tenants.
	 */
	@Override
	public void setEntity(Tenant entity) {
		super.setEntity(entity);
		// A null entity leaves the read-only flags from the previously shown entity as they were.
		if (entity != null) {
			if (!this.isAdminMode()) {
				//				Profile edit (non-admin): identifier, type and status are read-only.
				this.identifier.setReadOnly(true);
				this.type.setReadOnly(true);
				this.status.setReadOnly(true);
			} else {
				//				Admin edit: identifier is always read-only; type is read-only only for SYSTEM tenants
				this.type.setReadOnly(TenantType.SYSTEM.equals(entity.getType()));
			}
		}
	}

	/**
	 * Returns whether this form is in admin mode, controlling field editability rules.
	 */
	protected abstract boolean isAdminMode();
}
