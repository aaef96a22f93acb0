/*
 * Drives the finance planning screens through the FinanceScreenTest helpers for signing in,
 * opening views, filling fields by name, pressing buttons and counting grid rows. Before each test
 * the user signs in with FINANCE_COCKPIT, and a persona, a scenario and a retirement projection
 * for that persona are saved through the services. Most tests open a list view, fill a new entry
 * and save, passing the row count expected before and after. Relation views are reached by a route
 * with a relation query parameter carrying the parent's id. The remaining tests cover the cashflow
 * editor dialog, deleting and adding accounts on the projection detail screen, the consulting
 * baseline dialog, and tolerances typed in percent being stored as fractions.
 */
package ch.horizon.ui.finance.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.horizon.core.data.base.model.BaseEntity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.projection.ProjectionPortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.pension.BvgContributionMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.service.cashflow.PlanningCashflowEditorService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.flowdiagram.MoneyFlowDiagramService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.finance.service.simulation.ScenarioService;
import ch.horizon.ui.base.view.BaseEntityView;
import ch.horizon.ui.finance.FinanceScreenTest;
import ch.horizon.ui.finance.components.projection.GlobalImpactHeader;
import ch.horizon.ui.finance.dialog.projection.PlanningCashflowEditorDialog;
import ch.horizon.ui.finance.form.cashflow.EmploymentIncomeForm;
import ch.horizon.ui.finance.view.cashflow.RecurringStreamRelationView;
import ch.horizon.ui.finance.view.consulting.ConsultingCockpitView;
import ch.horizon.ui.finance.view.flowdiagram.MoneyFlowDiagramView;
import ch.horizon.ui.finance.view.persona.PersonaView;
import ch.horizon.ui.finance.view.plan.FinancialGoalRelationView;
import ch.horizon.ui.finance.view.plan.FinancialPlanView;
import ch.horizon.ui.finance.view.projection.ProjectionDetailView;
import ch.horizon.ui.finance.view.projection.ProjectionRealEstateRelationView;
import ch.horizon.ui.finance.view.projection.ProjectionTargetAllocationRelationView;
import ch.horizon.ui.finance.view.projection.ProjectionView;
import ch.horizon.ui.finance.view.projection.SimpleRetirementProjectionView;
import ch.horizon.ui.finance.view.projection.SimulationCockpitView;
import ch.horizon.ui.finance.view.property.RealEstateView;
import ch.horizon.ui.finance.view.simulation.ScenarioComparisonView;
import ch.horizon.ui.finance.view.simulation.ScenarioView;
import ch.horizon.ui.finance.view.strategy.ScenarioAssetParameterRelationView;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.combobox.ComboBox;
import com.vaadin.flow.component.dialog.Dialog;
import com.vaadin.flow.component.grid.Grid;
import com.vaadin.flow.component.icon.Icon;
import com.vaadin.flow.component.textfield.TextField;
import com.vaadin.flow.data.provider.DataProvider;
import com.vaadin.flow.data.provider.Query;
import com.vaadin.flow.router.QueryParameters;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/**
 * The planning screens, each opened by a customer with one person, one scenario and one projection
 * of its own.
 */
class PlanningScreensTest extends FinanceScreenTest {

    /**
     * Services used to seed data before a screen opens and to read back what the screen saved.
     */
    @Autowired
    PersonaService people;
    @Autowired
    ScenarioService scenarios;
    @Autowired
    ProjectionService projections;
    @Autowired
    RealEstateService realEstates;
    @Autowired
    MoneyFlowDiagramService diagrams;
    @Autowired
    PortfolioService portfolios;
    @Autowired
    ProjectionPortfolioService members;
    @Autowired
    PlanningCashflowEditorService cashflowEditor;

    /**
     * Set again before every test, so each test starts from exactly the one persona, scenario and
     * projection saved in setup.
     */
    private Persona anna;
    private Scenario base;
    private Projection retirement;

    @BeforeEach
    void signInWithPersonAndScenario() {
        // Tests that need another authority sign in again on top of this setup.
        signIn("FINANCE_COCKPIT");
        anna = new Persona();
        anna.setFirstName("Anna");
        anna.setBirthDate(LocalDate.of(1980, 5, 1));
        anna.setTargetRetirementAge(65);
        people.saveEntity(anna);
        base = new Scenario();
        base.setName("Base");
        base.setCategory(ScenarioCategory.OTHER);
        scenarios.saveEntity(base);
        retirement = new Projection();
        retirement.setName("Retirement");
        retirement.setScenario(base);
        retirement.setType(ProjectionType.RETIREMENT);
        // The projection runs from 2026 to 2045 and involves only Anna; tests that add Ben save it
        // again.
        retirement.setSimulationStart(LocalDate.of(2026, 1, 1));
        retirement.setTargetYear(2045);
        retirement.setInvolvedPersonas(Set.of(anna));
        projections.saveEntity(retirement);
    }

    @Test
    void personsAreListedAndSaved() {
        // The 1 matches the persona seeded in setup, and saveAndExpect(2) expects Ben's row to
        // follow it.
        open(PersonaView.class, 1);
        fill("firstName", "Ben");
        fill("birthDate", LocalDate.of(1982, 3, 4));
        fill("targetRetirementAge", 65);
        saveAndExpect(2);
    }

    @Test
    @SuppressWarnings("unchecked")
    void personPickerCountsOnlyMatchingPersons() {
        // Ben is added so the picker has two persons, and a filter on "Ben" must leave Anna out.
        Persona ben = new Persona();
        ben.setFirstName("Ben");
        ben.setBirthDate(LocalDate.of(1982, 3, 4));
        ben.setTargetRetirementAge(65);
        people.saveEntity(ben);
        retirement.setInvolvedPersonas(Set.of(anna, ben));
        projections.saveEntity(retirement);
        // Opens the editor straight on a new employment income for the projection, with a callback
        // that ignores the saved result.
        PlanningCashflowEditorDialog.open(retirement.getId(), new EmploymentIncome(), "name", cashflowEditor, saved -> {
        });
        // The persona combo is found inside the one open dialog by a fragment of its label.
        ComboBox<Persona> person = (ComboBox<Persona>) $(Component.class).from($(Dialog.class).single())
                .withLabelContaining(".persona}").single();
        // The size for the filter "Ben" must be 1, so the count applies the filter instead of
        // returning every involved person.
        assertEquals(1, ((DataProvider<Persona, String>) person.getDataProvider()).size(new Query<>("Ben")));
    }

    @Test
    void pensionFundEditMarksTheIncomeUnsaved() {
        PlanningCashflowEditorDialog.open(retirement.getId(), new EmploymentIncome(), "name", cashflowEditor, saved -> {
        });
        EmploymentIncomeForm form = $(EmploymentIncomeForm.class).single();
        // A round trip settles the newly opened form, so the first check proves that opening alone
        // leaves it clean.
        roundTrip();
        assertFalse(form.getState().isDirty());
        @SuppressWarnings("unchecked")
        ComboBox<BvgContributionMode> mode = (ComboBox<BvgContributionMode>) $(Component.class).from(form)
                .withLabelContaining(".bvgMode}").single();
        // selectItem picks by visible text, so the label is taken from the combo's own item label
        // generator instead of being written out.
        test(mode).selectItem(mode.getItemLabelGenerator().apply(BvgContributionMode.STATUTORY));
        roundTrip();
        // After another round trip, the changed pension fund mode must mark the income as unsaved.
        assertTrue(form.getState().isDirty());
    }

    @Test
    void deletedAccountLeavesThePlanningScreen() {
        Portfolio depot = new Portfolio();
        depot.setName("Depot");
        depot.setType(PortfolioType.FREE_ASSETS);
        depot.setCurrency(Currency.CHF);
        portfolios.saveEntity(depot);
        // createPortfolio builds the link between the projection and the account, which is then
        // saved so the grid starts with one row.
        members.saveEntity(members.createPortfolio(retirement, depot));
        // The tab query parameter opens the portfolios tab of the projection detail screen
        // directly.
        UI.getCurrent().navigate("projection-detail/" + retirement.getId(), QueryParameters.simple(Map.of("tab", "portfolios")));
        var grid = test($(Grid.class).single());
        // Column 4 of the only row holds the row actions; its second button starts the deletion
        // that the confirm dialog completes.
        test((Button) grid.getCellComponent(0, 4).getChildren().toList().get(1)).click();
        click("confirm-dialog__confirm");
        // The same grid tester is reused, so the row count is read after the confirmed deletion.
        assertEquals(0, grid.size());
    }

    @Test
    void scenariosAreListedAndSaved() {
        // One scenario exists from setup, so saving the new one gives two.
        open(ScenarioView.class, 1);
        fill("name", "Stress");
        fill("category", ScenarioCategory.STRESS_TEST);
        saveAndExpect(2);
    }

    @Test
    void realEstatesAreListedAndSaved() {
        // No real estate is seeded, so the list starts empty and ends with the one saved here.
        open(RealEstateView.class, 0);
        fill("name", "Flat");
        fill("marketValue", new BigDecimal("800000"));
        fill("owner", anna);
        saveAndExpect(1);
    }

    @Test
    void financialPlansAreListedAndSaved() {
        // Financial plans also start at zero; only a name is filled before saving.
        open(FinancialPlanView.class, 0);
        fill("name", "Family plan");
        saveAndExpect(1);
    }

    @Test
    void projectionsAreListedAndSaved() {
        // Setup already saved one projection, so this one brings the count to 2.
        open(ProjectionView.class, 1);
        fill("name", "Retirement");
        fill("scenario", base);
        fill("type", ProjectionType.RETIREMENT);
        fill("simulationStart", LocalDate.of(2026, 1, 1));
        fill("targetYear", 2045);
        fill("baseCurrency", Currency.CHF);
        saveAndExpect(2);
    }

    @Test
    void assetParametersOfAScenarioAreListedAndSaved() {
        // The relation parameter names the base scenario, whose asset parameter list starts empty.
        startNew(navigate("scenarioassetparameters", base, ScenarioAssetParameterRelationView.class), 0);
        fill("assetClass", AssetClass.EQUITIES);
        // Expected return and volatility are typed as plain numbers, 5.5 and 14.
        fill("expectedReturn", new BigDecimal("5.5"));
        fill("volatility", new BigDecimal("14"));
        saveAndExpect(1);
    }

    @Test
    void targetAllocationsOfAProjectionAreListedAndSaved() {
        // Target allocations belong to the retirement projection; 60 is entered as the equity
        // share.
        startNew(navigate("targetallocations", retirement, ProjectionTargetAllocationRelationView.class), 0);
        fill("assetClass", AssetClass.EQUITIES);
        fill("targetPercentage", new BigDecimal("60"));
        saveAndExpect(1);
    }

    @Test
    void realEstatesOfAProjectionAreListedAndSaved() {
        // The real estate is saved first so the relation form can offer it in its realEstate
        // field.
        RealEstate flat = new RealEstate();
        flat.setName("Flat");
        realEstates.saveEntity(flat);
        startNew(navigate("projection-real-estates", retirement, ProjectionRealEstateRelationView.class), 0);
        fill("realEstate", flat);
        saveAndExpect(1);
    }

    @Test
    void goalsAndStreamsOfAProjectionAreListedAndSaved() {
        // Two relation views are checked in turn, each starting empty and ending with one row for
        // the projection.
        startNew(navigate("financial-goals", retirement, FinancialGoalRelationView.class), 0);
        fill("name", "Car");
        fill("amount", new BigDecimal("30000"));
        saveAndExpect(1);
        startNew(navigate("recurring-streams", retirement, RecurringStreamRelationView.class), 0);
        fill("name", "Rent");
        fill("type", RecurringStreamType.EXPENSE);
        fill("amount", new BigDecimal("24000"));
        fill("startDate", LocalDate.of(2026, 1, 1));
        saveAndExpect(1);
    }

    @Test
    void accountsAreAddedToAProjectionWithTheirStartValue() {
        Portfolio depot = new Portfolio();
        depot.setName("Depot");
        depot.setType(PortfolioType.FREE_ASSETS);
        depot.setCurrency(Currency.CHF);
        portfolios.saveEntity(depot);
        UI.getCurrent().navigate("projection-detail/" + retirement.getId(), QueryParameters.simple(Map.of("tab", "portfolios")));
        // The add button carries only a plus icon, so it is found by the icon attribute instead of
        // by its text.
        test($(Button.class).withCondition(button -> button.getIcon() instanceof Icon icon
                && "vaadin:plus".equals(icon.getElement().getAttribute("icon"))).single()).click();
        fill($(Dialog.class).single(), "portfolioName", depot);
        fill($(Dialog.class).single(), "start-value-label", new BigDecimal("50000.00"));
        click("entity-form-action-save");
        assertEquals(1, test($(Grid.class).single()).size());
        ProjectionPortfolioSearch search = new ProjectionPortfolioSearch();
        search.setProjectionId(retirement.getId());
        // assertEquals on BigDecimal compares scale as well, so the value typed as 50000.00 must
        // come back stored with four decimals.
        assertEquals(new BigDecimal("50000.0000"), members.findAllEntities(search).getFirst().getCalculatedStartValue());
    }

    @Test
    void projectionScreensShowTheProjection() {
        // The header text of both screens must end with the projection's name.
        assertTrue(navigate(ProjectionDetailView.class, retirement.getId()).getHeaderText().endsWith("Retirement"));
        assertTrue(navigate(SimulationCockpitView.class, retirement.getId()).getHeaderText().endsWith("Retirement"));
        // The comparison and consulting cockpit screens only have to open without failing.
        navigate(ScenarioComparisonView.class, retirement.getId());
        navigate(ConsultingCockpitView.class);
    }

    @Test
    void retirementProjectionStartsFromTheUsersScenario() {
        // Signs in with another authority and then saves a new scenario; the simple retirement
        // screen must then preselect that scenario in one of its combo boxes.
        signIn("FINANCE_RETIREMENT_PROJECTION");
        Scenario own = new Scenario();
        own.setName("Own");
        own.setCategory(ScenarioCategory.OTHER);
        scenarios.saveEntity(own);
        navigate(SimpleRetirementProjectionView.class);
        // Any combo box may hold it, so all of them are searched instead of picking one by label.
        assertTrue($(ComboBox.class).all().stream().anyMatch(box -> own.equals(box.getValue())));
    }

    @Test
    void moneyFlowDiagramsAreListedAndSaved() {
        signIn("FINANCE_MONEY_FLOW_DIAGRAM");
        navigate(MoneyFlowDiagramView.class);
        // Starts from an example diagram, opens it for editing and saves it, so exactly one
        // diagram is stored afterwards.
        press("flowdiagram.start.example");
        test($(Button.class).withTextContaining("flowdiagram.start.examples.edit}").first()).click();
        press("global.button.save");
        assertEquals(1, diagrams.list(PageRequest.of(0, 10)).getTotalElements());
    }

    /**
     * Opens a relation route with the parent's id as the relation query parameter, fails unless
     * the view shown is of the expected class, and returns that view typed.
     */
    private <V extends BaseEntityView<?, ?, ?, ?>> V navigate(String route, BaseEntity parent, Class<V> screen) {
        UI.getCurrent().navigate(route, QueryParameters.simple(Map.of("relation", parent.getId().toString())));
        return assertInstanceOf(screen, getCurrentView());
    }

    @Test
    void simulationScreenShowsItsImpactHeader() {
        // The impact header must be present and shown on the simulation cockpit.
        navigate(SimulationCockpitView.class, retirement.getId());
        assertTrue(shown($(GlobalImpactHeader.class).single()));
    }

    @Test
    void rebalancingToleranceTypedInPercentIsStoredAsFraction() {
        open(ProjectionView.class, 1);
        fill("name", "Rates");
        fill("scenario", base);
        fill("type", ProjectionType.RETIREMENT);
        fill("simulationStart", LocalDate.of(2026, 1, 1));
        fill("targetYear", 2045);
        fill("baseCurrency", Currency.CHF);
        // A 5 typed in percent must arrive as 0.05 on the saved projection's withdrawal
        // parameters.
        fill("rebalancingTolerance", new BigDecimal("5"));
        saveAndExpect(2);
        // The saved projection is found by its name among all projections, since setup added
        // another one.
        Projection saved = projections.findAllEntities(new ProjectionSearch()).stream()
                .filter(projection -> "Rates".equals(projection.getName())).findFirst().orElseThrow();
        // compareTo ignores scale, so 0.05 matches however many decimals are stored.
        assertEquals(0, new BigDecimal("0.05").compareTo(saved.getWithdrawalParameters().getRebalancingTolerance()));
    }

    /**
     * The plan service is only needed by the baseline dialog test below.
     */
    @Autowired
    FinancialPlanService plans;

    @Test
    void baselineDialogStoresTheRebalancingToleranceTypedInPercentAsFraction() {
        FinancialPlan plan = new FinancialPlan();
        plan.setName("Family plan");
        plans.saveEntity(plan);
        // Linking the projection to a plan lets the consulting screen open it as a case.
        retirement.setFinancialPlan(plan);
        projections.saveEntity(retirement);
        // The case parameter carries the plan id, and phase selects the baseline phase.
        UI.getCurrent().navigate("consulting", QueryParameters.simple(Map.of("case", plan.getId().toString(), "phase", "baseline")));
        test($(Button.class).withTextContaining("phase.open}").first()).click();
        press("action.edit-projection");
        fill($(Dialog.class).single(), "rebalancing-tolerance", new BigDecimal("3"));
        press("baseline.edit.submit");
        // Read back through the service so the check sees the stored value rather than the
        // dialog's; 3 must become 0.03.
        assertEquals(0, new BigDecimal("0.03").compareTo(projections.findReference(retirement.getId()).orElseThrow()
                .getWithdrawalParameters().getRebalancingTolerance()));
    }

    @Test
    void newAccountShowsAStartValueOfZeroBeforeAnyIsTyped() {
        UI.getCurrent().navigate("projection-detail/" + retirement.getId(), QueryParameters.simple(Map.of("tab", "portfolios")));
        test($(Button.class).withCondition(button -> button.getIcon() instanceof Icon icon
                && "vaadin:plus".equals(icon.getElement().getAttribute("icon"))).single()).click();
        // The start value field shows 0.00, with two decimals, before anything is typed.
        assertEquals("0.00", $(TextField.class).from($(Dialog.class).single())
                .withLabelContaining(".calculatedStartValue}").single().getValue());
    }
}
