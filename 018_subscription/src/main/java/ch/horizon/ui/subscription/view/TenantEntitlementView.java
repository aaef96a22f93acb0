/*
 * Admin-only Vaadin route that lists, filters and edits tenant entitlements by filling in the
 * owner hooks of BaseEntitlementView. The tenant combo box is the shared state: a change reloads
 * the list, its id narrows each search in applyOwnerFilter, it enables the seeding button, and its
 * value is handed to the seeding dialog. The combo box, button and utility section are only
 * assigned inside addOwnerFilter and createWorkbenchUtilitySection, so the other methods that read
 * them check for null first. Spring prototype scope gives each injection its own view instance.
 */
package ch.horizon.ui.subscription.view;

import ch.horizon.shell.layout.AdminLayout;
import ch.horizon.subscription.domain.TenantEntitlementSearch;
import ch.horizon.subscription.model.TenantEntitlement;
import ch.horizon.subscription.service.FeatureService;
import ch.horizon.subscription.service.TenantEntitlementSeedingService;
import ch.horizon.subscription.service.TenantEntitlementService;
import ch.horizon.tenant.domain.TenantSearch;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.service.TenantService;
import ch.horizon.ui.base.workbench.WorkbenchUtilitySection;
import ch.horizon.ui.navigation.MenuEntry;
import ch.horizon.ui.navigation.NavigationService;
import ch.horizon.ui.subscription.form.BaseEntitlementForm;
import ch.horizon.ui.subscription.form.TenantEntitlementForm;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ItemLabelGenerator;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.button.ButtonVariant;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.formlayout.FormLayout;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.VaadinIcon;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.function.ValueProvider;
import com.vaadin.flow.router.Route;

import jakarta.annotation.security.RolesAllowed;

import java.io.Serializable;
import java.util.Optional;

import org.springframework.context.annotation.Scope;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;

/**
 * Admin-only CRUD view for tenant entitlements, filterable by tenant and with a
 * data-management section for seeding entitlements of the selected tenant.
 */
@Component
@Scope("prototype")
@Route(value = "tenant-entitlements", layout = AdminLayout.class)
@RolesAllowed("ADMIN")
@MenuEntry(
    icon       = VaadinIcon.CHECK_SQUARE_O,
    titleKey   = "tenantentitlement.view.title",
    parentTitleKey = "subscription.menu.title",
        order  = 20, featureKey = "SUBSCRIPTION")
public class TenantEntitlementView
        extends BaseEntitlementView<TenantEntitlement, TenantEntitlementSearch, TenantEntitlementService> {

    // ── Fields ────────────────────────────────────────────────────────────────

    private final TenantService tenantService;
    private final TenantEntitlementSeedingService seedingService;

    /**
     * Null until addOwnerFilter runs; afterwards it is read by the search, the seeding click
     * handler and the enabled binding of the seeding button.
     */
    private ComboBox<Tenant> tenantFilter;
    private Button seedingButton;
    private WorkbenchUtilitySection dataManagementSection;

    // ── Constructor ───────────────────────────────────────────────────────────

    /**
     * @param service        CRUD + query operations for tenant entitlements
     * @param navigationService navigation helper
     * @param tenantService  tenant lookup for the filter combo and the form combo
     * @param featureService feature lookup for the form combo
     * @param seedingService seeds entitlements for the selected tenant
     */
    public TenantEntitlementView(TenantEntitlementService service,
                                  NavigationService navigationService,
                                  TenantService tenantService,
                                  FeatureService featureService,
                                  TenantEntitlementSeedingService seedingService) {
    	// The prefix "tenantentitlement" goes to the base class, while getI18nPrefix returns its
    	// own dotted key prefix. initialize() runs only after tenantService and seedingService are
    	// assigned, because the overridden hooks here read both.
    	super(TenantEntitlement.class, TenantEntitlementSearch.class, service, navigationService,
    			featureService, "tenantentitlement");
        this.tenantService = tenantService;
        this.seedingService = seedingService;
        initialize();
    }

    // ── Column / filter / search contract ─────────────────────────────────────

    @Override
    protected void addOwnerColumn(Grid<TenantEntitlement> grid) {
        // The intersection cast makes the lambda Serializable, so the column stays storable with
        // the Vaadin session. Unlike localizedOwnerLabel, the value getter reads the tenant name
        // without a null check.
        grid.addColumn((ValueProvider<TenantEntitlement, String> & Serializable)
                       e -> e.getTenant().getName())
            .setKey("tenant")
            .setHeader(i18n("tenantentitlement.view.tenant").get())
            .setSortable(true)
            .setAutoWidth(false)
            .setWidth("16rem")
            .setFlexGrow(1);
    }

    @Override
    protected String localizedOwnerLabel(TenantEntitlement e) {
        // An entitlement without a tenant gets an empty label instead of throwing.
        return e.getTenant() != null ? e.getTenant().getLabel() : "";
    }

    @Override
    protected void addOwnerFilter(FormLayout toolbar) {
        tenantFilter = new ComboBox<>();
        tenantFilter.setPlaceholder(i18n("filter.tenant").get());
        tenantFilter.setPrefixComponent(VaadinIcon.FILTER.create());
        tenantFilter.setClearButtonVisible(true);
        tenantFilter.setItemLabelGenerator((ItemLabelGenerator<Tenant> & Serializable) Tenant::getName);
        // Tenants are loaded lazily through a TenantSearch per query, sorted by name ignoring
        // case, so "alpha" comes before "Beta".
        tenantFilter.setItems(createDataProvider(tenantService, TenantSearch::new,
                Sort.by(Sort.Order.asc("name").ignoreCase())));
        // Any value change, clearing included, reloads the grid so the list always matches the
        // filter.
        dependsOn(tenantFilter, val -> updateList());
        toolbar.add(tenantFilter);
    }

    @Override
    protected Optional<WorkbenchUtilitySection> createWorkbenchUtilitySection() {
        seedingButton = new Button();
        seedingButton.addThemeVariants(ButtonVariant.LUMO_TERTIARY);
        seedingButton.addClassName("tenantentitlement-data-management-action");
        seedingButton.addClickListener((ComponentEventListener<ClickEvent<Button>> & Serializable)
                e -> new TenantEntitlementSeedingDialog(seedingService, tenantFilter.getValue(), this::updateList).open());
        // The button is enabled only while a tenant is selected, so the dialog is normally opened
        // with a non-null tenant.
        bindEnabled(tenantFilter, seedingButton, tenant -> tenant != null);

        dataManagementSection = new WorkbenchUtilitySection(VaadinIcon.DATABASE.create(), seedingButton);
        dataManagementSection.addClassName("tenantentitlement-data-management-section");
        return Optional.of(dataManagementSection);
    }

    @Override
    protected void translateView() {
        super.translateView();
        // Both components exist only after createWorkbenchUtilitySection has run, so a translation
        // pass before that skips them.
        if (seedingButton != null) {
            seedingButton.setText(i18n("data-management.action").get());
        }
        if (dataManagementSection != null) {
            dataManagementSection.setTitle(i18n("data-management.title").get());
            dataManagementSection.setDescription(i18n("data-management.copy").get());
        }
    }

    @Override
    protected TenantEntitlementSearch getSearchById(Long id) {
        TenantEntitlementSearch search = super.getSearchById(id);
        // Loading the tenant and feature with the entity gives the form their names without
        // another lookup.
        search.setFetchTenant(true);
        search.setFetchFeature(true);
        return search;
    }

    @Override
    protected void applyOwnerFilter(TenantEntitlementSearch search) {
        // Fetch flags are set on every search. The tenant id is added only when a tenant is
        // picked; otherwise tenantId stays unset.
        search.setFetchTenant(true);
        search.setFetchFeature(true);
        if (tenantFilter != null && tenantFilter.getValue() != null)
            search.setTenantId(tenantFilter.getValue().getId());
    }

    @Override
    protected void clearOwnerFilter() {
        // Clearing fires the value listener, which reloads the list.
        if (tenantFilter != null) tenantFilter.clear();
    }

    @Override
    protected boolean hasOwnerFilter() {
        // Reports false before the filter exists as well as when nothing is selected.
        return tenantFilter != null && tenantFilter.getValue() != null;
    }

    @Override
    public String getI18nPrefix() {
        // Keys are built by appending to this prefix, so the trailing dot is required.
        return "tenantentitlement.view.";
    }

    // ── Form ──────────────────────────────────────────────────────────────────

    /**
     * Builds a {@link TenantEntitlementForm} with tenant and feature lookup
     * data providers for the ComboBoxes.
     *
     * @return a new {@link TenantEntitlementForm}
     */
    @Override
    protected BaseEntitlementForm<TenantEntitlement> createEntitlementForm() {
        // Each form gets a fresh tenant provider, sorted the same way as the filter, alongside the
        // feature provider from the base class.
        DataProvider<Tenant, String> tenantDataProvider =
                createDataProvider(tenantService, TenantSearch::new,
                        Sort.by(Sort.Order.asc("name").ignoreCase()));
        return new TenantEntitlementForm(tenantDataProvider, createFeatureDataProvider());
    }
}
