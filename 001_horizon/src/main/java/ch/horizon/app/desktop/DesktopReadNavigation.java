/*
 * For each recognised finance feature key in the input set, runs small existence queries against
 * the matching services. It returns an immutable set of the keys that have at least one record.
 * Keys absent from the input never appear, and unrecognised keys are ignored.
 */
package ch.horizon.app.desktop;

import ch.horizon.customer.domain.CustomerSearch;
import ch.horizon.customer.service.CustomerService;
import ch.horizon.finance.domain.budget.BudgetAccountSearch;
import ch.horizon.finance.domain.budget.BudgetCategorySearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.service.budget.BudgetAccountService;
import ch.horizon.finance.service.budget.BudgetCategoryService;
import ch.horizon.finance.service.budget.BudgetService;
import ch.horizon.finance.service.flowdiagram.MoneyFlowDiagramService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.util.HashSet;
import java.util.Set;

import org.springframework.context.annotation.Profile;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** Determines which of the missing finance features already have readable data. */
@Service
@Profile("desktop")
public class DesktopReadNavigation {
	private final BudgetService budgets;
	private final BudgetAccountService accounts;
	private final BudgetCategoryService categories;
	private final PortfolioService portfolios;
	private final MoneyFlowDiagramService diagrams;
	private final ProjectionService projections;
	private final PersonaService personas;
	private final ScenarioService scenarios;
	private final FinancialPlanService plans;
	private final RealEstateService properties;
	private final CustomerService customers;

	public DesktopReadNavigation(BudgetService budgets, BudgetAccountService accounts, BudgetCategoryService categories, PortfolioService portfolios,
			MoneyFlowDiagramService diagrams, ProjectionService projections, PersonaService personas, ScenarioService scenarios, FinancialPlanService plans,
			RealEstateService properties, CustomerService customers) {
		this.budgets = budgets;
		this.accounts = accounts;
		this.categories = categories;
		this.portfolios = portfolios;
		this.diagrams = diagrams;
		this.projections = projections;
		this.personas = personas;
		this.scenarios = scenarios;
		this.plans = plans;
		this.properties = properties;
		this.customers = customers;
	}

	/**
	 * All existence queries run inside one read-only transaction.
	 */
	@Transactional(readOnly = true)
	public Set<String> readableFeatures(Set<String> missing) {
		var result = new HashSet<String>();
		// Budget counts as readable if a one-element page of budgets with all status filters null
		// has content, or any account or category exists. Later queries are skipped once an
		// earlier one succeeds.
		if (missing.contains("FINANCE_BUDGET") && (budgets.listByStatus(null, null, null, PageRequest.of(0, 1)).hasContent() || accounts.countEntity(new BudgetAccountSearch()) > 0 || categories.countEntity(new BudgetCategorySearch()) > 0))
			result.add("FINANCE_BUDGET");
		if (missing.contains("FINANCE_PORTFOLIO") && portfolios.countEntity(new PortfolioSearch()) > 0) result.add("FINANCE_PORTFOLIO");
		if (missing.contains("FINANCE_MONEY_FLOW_DIAGRAM") && diagrams.list(PageRequest.of(0, 1)).hasContent()) result.add("FINANCE_MONEY_FLOW_DIAGRAM");
		// The projection count is queried at most once and shared by the retirement and cockpit
		// checks; if neither key is requested, it is never queried.
		var retirementData = missing.contains("FINANCE_RETIREMENT_PROJECTION") || missing.contains("FINANCE_COCKPIT");
		var hasCalculation = retirementData && projections.countEntity(new ProjectionSearch()) > 0;
		// Example: missing = {FINANCE_RETIREMENT_PROJECTION}, no projections, no personas, one
		// scenario. The result is {FINANCE_RETIREMENT_PROJECTION}.
		if (missing.contains("FINANCE_RETIREMENT_PROJECTION") && (hasCalculation || personas.countEntity(new PersonaSearch()) > 0 || scenarios.countEntity(new ScenarioSearch()) > 0))
			result.add("FINANCE_RETIREMENT_PROJECTION");
		// Cockpit also counts customers, so a single stored customer is enough to make it
		// readable.
		if (missing.contains("FINANCE_COCKPIT") && (hasCalculation || plans.countEntity(new FinancialPlanSearch()) > 0 || properties.countEntity(new RealEstateSearch()) > 0 || customers.countEntity(new CustomerSearch()) > 0))
			result.add("FINANCE_COCKPIT");
		// An empty input set yields an empty immutable set.
		return Set.copyOf(result);
	}
}
