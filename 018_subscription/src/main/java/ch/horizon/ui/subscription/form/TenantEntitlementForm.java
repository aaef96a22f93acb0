/*
 * Edits an entitlement owned by a tenant, supplying the shared entitlement form with the owner
 * component, its binding and its label through overridden hooks. The tenant combo box draws its
 * items from the injected data provider, labels each tenant by name, and must hold a value for the
 * binder to validate.
 */
package ch.horizon.ui.subscription.form;

import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.tenant.model.Tenant;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.data.binder.Binder;
import com.vaadin.flow.data.binder.Setter;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;

import java.io.Serializable;

/**
 * Form for TenantEntitlement (Tenant-centric view)
 * Extends BaseEntitlementForm with Tenant-specific owner field
 */
public class TenantEntitlementForm extends BaseEntitlementForm<TenantEntitlement> {

    /**
     * Read by configureOwnerField; it is assigned before initialize() is called.
     */
    private final DataProvider<Tenant, String> tenantDataProvider;
    private ComboBox<Tenant> tenant;

    public TenantEntitlementForm(DataProvider<Tenant, String> tenantDataProvider,
                                 DataProvider<Feature, String> featureDataProvider) {
        super(TenantEntitlement.class, featureDataProvider, "tenantentitlement");
        this.tenantDataProvider = tenantDataProvider;
        initialize();
    }

    @Override
    protected void configureOwnerField() {
        tenant = new ComboBox<>();
        tenant.setItems(tenantDataProvider);
        tenant.setItemLabelGenerator((ItemLabelGenerator<Tenant> & Serializable) Tenant::getName);
        tenant.setWidthFull();
    }

    @Override
    protected Component getOwnerField() {
        return tenant;
    }

    @Override
    protected void configureOwnerBinder(Binder<TenantEntitlement> binder) {
        // An empty tenant fails validation with the message translated from
        // validation.tenant.required.
        binder.forField(tenant)
                .asRequired(i18n("validation.tenant.required").get())
                .bind(
                        (ValueProvider<TenantEntitlement, Tenant> & Serializable) TenantEntitlement::getTenant,
                        (Setter<TenantEntitlement, Tenant> & Serializable) TenantEntitlement::setTenant
                );
    }

    @Override
    protected void translateOwnerField() {
        tenant.setLabel(i18n("tenant").get());
    }
}
