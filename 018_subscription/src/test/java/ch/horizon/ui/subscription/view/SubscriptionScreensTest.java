/*
 * Exercises the subscription catalog screens as the system administrator, one screen per test, and
 * the database keeps the rows one test saves for the tests after it. Before every test the
 * administrator is signed in and the FINFLOW demo catalog is synced, so the seeded features, plans
 * and prices exist. Tests run by @Order: the reset test has order 1, and the others carry no order
 * and run after it. Each row test calls open, which sets the shared view field, fills fields
 * through fill and saves through saveAndExpect, which checks that both the repository and the grid
 * gained exactly one row.
 */
package ch.horizon.ui.subscription.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.core.model.Currency;
import ch.horizon.shell.test.ShellTestSupport.Accounts;
import ch.horizon.subscription.model.DiscountType;
import ch.horizon.subscription.model.Feature;
import ch.horizon.subscription.model.FeatureType;
import ch.horizon.subscription.model.PlanAvailabilityStatus;
import ch.horizon.subscription.model.PlanEntitlement;
import ch.horizon.subscription.model.PlanType;
import ch.horizon.subscription.model.PriceInterval;
import ch.horizon.subscription.model.SubscriptionPlan;
import ch.horizon.subscription.model.SubscriptionStatus;
import ch.horizon.subscription.model.TaxBehavior;
import ch.horizon.subscription.repository.DiscountRepository;
import ch.horizon.subscription.repository.FeatureRepository;
import ch.horizon.subscription.repository.PlanEntitlementRepository;
import ch.horizon.subscription.repository.PlanPriceRepository;
import ch.horizon.subscription.repository.SubscriptionPlanRepository;
import ch.horizon.subscription.repository.SubscriptionRepository;
import ch.horizon.subscription.repository.TenantEntitlementRepository;
import ch.horizon.subscription.service.SubscriptionSeedingService;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.subscription.SubscriptionUiTestApplication;

import com.vaadin.browserless.SpringBrowserlessTest;
import com.vaadin.browserless.ViewPackages;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.textfield.NumberField;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.repository.CrudRepository;

/**
 * Each catalog screen opens for a signed-in administrator of the 'system' tenant, lists the seeded
 * FinFlow catalog and saves a new row through its form.
 */
@SpringBootTest(classes = SubscriptionUiTestApplication.class)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@ViewPackages(packages = {"ch.horizon.ui.subscription", "ch.horizon.shell"})
class SubscriptionScreensTest extends SpringBrowserlessTest {

    @Autowired Accounts accounts;
    @Autowired SubscriptionSeedingService seeding;
    @Autowired FeatureRepository features;
    @Autowired SubscriptionPlanRepository plans;
    @Autowired PlanPriceRepository prices;
    @Autowired PlanEntitlementRepository planEntitlements;
    @Autowired TenantEntitlementRepository tenantEntitlements;
    @Autowired DiscountRepository discounts;
    @Autowired SubscriptionRepository subscriptions;
    @Autowired TenantRepository tenants;

    // The screen under test; open or a direct navigate sets it, and fill and saveAndExpect read
    // its form and grid.
    private BaseEntityView<?, ?, ?, ?> view;

    @BeforeEach
    void signInOnSeededCatalog() {
        accounts.signInAdministrator();
        // Runs before every test, including the reset test, so each test starts from a synced
        // catalog.
        seeding.syncDemo(AppIdentifier.FINFLOW);
    }

    @Test
    void featuresAreListedAndSaved() {
        open(FeatureView.class, features);
        fill("appId", AppIdentifier.FINFLOW);
        fill("featureKey", "REPORTS");
        fill("name", "Reports");
        fill("type", FeatureType.BOOLEAN);
        saveAndExpect(features);
    }

    @Test
    void plansAreListedAndSaved() {
        open(SubscriptionPlanView.class, plans);
        fill("appId", AppIdentifier.FINFLOW);
        // Matches a label ending in ".nameKey}", never one ending in ".name}".
        fill("nameKey", "plan.family.name");
        fill("availabilityStatus", PlanAvailabilityStatus.AVAILABLE);
        fill("planType", PlanType.BASE);
        saveAndExpect(plans);
    }

    /** First, while no hand-made row leans on the seeded catalog and would block its reset. */
    @Test
    @Order(1)
    void seedingDialogResetsAndSyncsTheCatalog() {
        open(SubscriptionPlanView.class, plans);
        // Opens the data management dialog from the plan screen.
        click("subscriptionplan-data-management-action");
        // last() takes the final button with the danger class, because single() would fail if
        // several buttons carry it.
        test($(Button.class).withClassName("subscription-seeding-workbench-danger-action").last()).click();
        click("confirm-dialog__confirm");
        // After the confirmed reset the plan grid is empty; the catalog action then syncs it back
        // to three plans.
        assertEquals(0, test(view.getGrid()).size());
        click("subscription-seeding-workbench-catalog-action");
        assertEquals(3, test(view.getGrid()).size());
    }

    @Test
    void pricesAreListedAndSaved() {
        // A plan of the test's own, so the new prices do not touch a seeded plan.
        SubscriptionPlan plan = handMadePlan("plan.team.name");
        open(PlanPriceView.class, prices);
        // Two prices without a Stripe id: the unique column takes a blank id as no value.
        for (PriceInterval interval : PriceInterval.values()) {
            // Add opens an empty form, so each pass fills every field again and saves one price
            // for each interval value.
            fill("plan", plan);
            fill("price", new BigDecimal("9.90"));
            fill("currency", Currency.CHF);
            fill("interval", interval);
            fill("taxBehavior", TaxBehavior.INCLUSIVE);
            saveAndExpect(prices);
            // Readies an empty form for the next interval; after the last pass it is left open and
            // unused.
            test(view.getAddButton()).click();
        }
    }

    @Test
    void planEntitlementsAreListedAndSaved() {
        SubscriptionPlan plan = handMadePlan("plan.club.name");
        open(PlanEntitlementView.class, planEntitlements);
        fill("plan", plan);
        // The seeded feature is looked up by app and key, and orElseThrow fails the test if the
        // sync did not create it.
        fill("feature", features.findByAppIdAndFeatureKey(AppIdentifier.FINFLOW, "FINANCE_COCKPIT").orElseThrow());
        // The boolean value field's label key ends in ".value.boolean.label}", so the whole tail
        // is given.
        fill("value.boolean.label", true);
        saveAndExpect(planEntitlements);
    }

    @Test
    void numericEntitlementWithATextValueOpensInTheForm() {
        Feature seats = new Feature();
        seats.setAppId(AppIdentifier.FINFLOW);
        seats.setFeatureKey("SEATS");
        seats.setName("Seats");
        seats.setType(FeatureType.NUMERIC);
        PlanEntitlement entitlement = new PlanEntitlement();
        entitlement.setPlan(handMadePlan("plan.seats.name"));
        entitlement.setFeature(features.save(seats));
        // A text value stored on a numeric feature; the form must still open for it.
        entitlement.setValue("true");
        // Navigating with the saved id opens the screen with that row in its form; open is
        // skipped, so no row count is checked.
        view = navigate(PlanEntitlementView.class, planEntitlements.save(entitlement).getId());
        // The number field shows no value, rather than failing on the text.
        assertNull($(NumberField.class).from(view.getForm()).single().getValue());
    }

    @Test
    void tenantEntitlementsAreListedAndSaved() {
        open(TenantEntitlementView.class, tenantEntitlements);
        // A fresh tenant is saved for the row, and each calling test passes its own identifier.
        fill("tenant", tenant("acme-entitled"));
        fill("feature", features.findByAppIdAndFeatureKey(AppIdentifier.FINFLOW, "FINANCE_COCKPIT").orElseThrow());
        fill("value.boolean.label", true);
        saveAndExpect(tenantEntitlements);
    }

    @Test
    void discountsAreListedAndSaved() {
        open(DiscountView.class, discounts);
        fill("name", "Launch");
        fill("discountCode", "LAUNCH10");
        fill("type", DiscountType.PERCENTAGE);
        fill("value", BigDecimal.TEN);
        saveAndExpect(discounts);
    }

    @Test
    void subscriptionsAreListedAndSaved() {
        open(SubscriptionView.class, subscriptions);
        fill("tenant", tenant("acme-subscribed"));
        fill("appId", AppIdentifier.FINFLOW);
        SubscriptionPlan plan = defaultPlan();
        fill("plan", plan);
        // The price must belong to the default plan, with a monthly interval in CHF; orElseThrow
        // fails the test when the seed holds none.
        fill("planPrice", prices.findByPlanIdAndIntervalAndCurrency(plan.getId(), PriceInterval.MONTHLY, Currency.CHF).orElseThrow());
        fill("status", SubscriptionStatus.ACTIVE);
        fill("startDate", LocalDate.now());
        saveAndExpect(subscriptions);
    }

    // Compares the grid with the full repository count, so the grid must list every row, then
    // clicks add to open an empty form.
    private void open(Class<? extends BaseEntityView<?, ?, ?, ?>> screen, CrudRepository<?, ?> repository) {
        view = navigate(screen);
        assertEquals(repository.count(), test(view.getGrid()).size());
        test(view.getAddButton()).click();
    }

    @SuppressWarnings("unchecked")
    private void fill(String field, Object value) {
        ((HasValue<?, Object>) $(Component.class).from(view.getForm()).withLabelContaining("." + field + "}").single())
                .setValue(value);
    }

    // Finds the button by CSS class across the whole UI; single() fails on zero or several
    // matches.
    private void click(String className) {
        test($(Button.class).withClassName(className).single()).click();
    }

    // The count is read before the save click. With 5 rows before, both the repository and the
    // grid must show 6 afterwards, so a save that writes but does not refresh the grid fails here.
    private void saveAndExpect(CrudRepository<?, ?> repository) {
        long before = repository.count();
        click("entity-form-action-save");
        assertEquals(before + 1, repository.count());
        assertEquals(before + 1, test(view.getGrid()).size());
    }

    private SubscriptionPlan defaultPlan() {
        // Takes the first plan flagged as default and throws if the synced catalog flags none;
        // findAll has no fixed order, so if several plans are flagged, any one of them may be
        // picked.
        return plans.findAll().stream().filter(SubscriptionPlan::isDefaultPlan).findFirst().orElseThrow();
    }

    /** A plan of its own: a second price or value for a seeded plan would break the next catalog sync. */
    private SubscriptionPlan handMadePlan(String nameKey) {
        SubscriptionPlan plan = new SubscriptionPlan();
        plan.setAppId(AppIdentifier.FINFLOW);
        plan.setNameKey(nameKey);
        plan.setPlanType(PlanType.BASE);
        return plans.save(plan);
    }

    // Saves a tenant straight through the repository, using the identifier as both identifier and
    // name.
    private Tenant tenant(String identifier) {
        Tenant tenant = new Tenant();
        tenant.setIdentifier(identifier);
        tenant.setName(identifier);
        return tenants.save(tenant);
    }
}
