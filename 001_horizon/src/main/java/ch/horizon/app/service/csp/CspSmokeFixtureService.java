/*
 * Seeds a fixed set of demo finance records for one admin user in the system tenant and returns
 * the UI routes that show them. ensureFixtures is the single entry point and runs every step in
 * one transaction. It first adjusts the user's access, then creates portfolios with allocations,
 * snapshots and transactions, then a persona, budget samples, a scenario with asset parameters,
 * and two projections tied to one financial plan. Last come the projection members that link
 * projections to portfolios. Each ensure helper looks for an existing record by a natural key and
 * creates one only when none matches, so repeated calls reuse earlier rows. Every entity created
 * here is stamped with tenant and user through audit.
 */
package ch.horizon.app.service.csp;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.model.Currency;
import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.portfolio.TransactionType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.repository.plan.FinancialPlanRepository;
import ch.horizon.finance.repository.portfolio.AssetAllocationEntryRepository;
import ch.horizon.finance.repository.portfolio.PortfolioRepository;
import ch.horizon.finance.repository.portfolio.PortfolioSnapshotRepository;
import ch.horizon.finance.repository.portfolio.PortfolioTransactionRepository;
import ch.horizon.finance.repository.projection.ProjectionPortfolioRepository;
import ch.horizon.finance.repository.projection.ProjectionRepository;
import ch.horizon.finance.repository.simulation.ScenarioAssetParameterRepository;
import ch.horizon.finance.repository.simulation.ScenarioRepository;
import ch.horizon.finance.service.sampledata.BudgetSampleDataService;
import ch.horizon.finance.specification.portfolio.PortfolioTransactionSpecifications;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.tenant.repository.TenantRepository;
import ch.horizon.user.model.Role;
import ch.horizon.user.model.User;
import ch.horizon.user.repository.UserRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as a bean only when the h2 profile is active and the
 * horizon.csp.smoke-fixtures.enabled property is exactly true; otherwise the service is absent.
 */
@Service
@Profile("h2")
@ConditionalOnProperty(prefix = "horizon.csp.smoke-fixtures", name = "enabled", havingValue = "true")
class CspSmokeFixtureService {
    /**
     * Name prefix shared by both portfolios. ensurePortfolio matches the full prefixed name, so
     * changing the prefix makes later runs create a second pair of portfolios instead of finding
     * the old ones.
     */
    private static final String PREFIX = "CSP Smoke ";
    /**
     * Simulation start for both projections; its year is also passed to the budget sample service.
     */
    private static final LocalDate START = LocalDate.of(2026, 1, 1);
    /**
     * Earlier snapshot date; these snapshots only give the portfolios a value history and are not
     * referenced by projection members.
     */
    private static final LocalDate SNAPSHOT_1 = LocalDate.of(2025, 12, 31);
    /**
     * Later snapshot date; the snapshots on this date become the reference snapshots of the
     * projection members, and their amounts match the members' start values.
     */
    private static final LocalDate SNAPSHOT_2 = LocalDate.of(2026, 5, 31);

    private final TenantRepository tenantRepository;
    private final UserRepository userRepository;
    private final PortfolioRepository portfolioRepository;
    private final PortfolioSnapshotRepository snapshotRepository;
    private final PortfolioTransactionRepository transactionRepository;
    /**
     * Builds the tenant-scoped query that ensureTransaction uses for its existence check.
     */
    private final PortfolioTransactionSpecifications transactionSpecifications;
    private final AssetAllocationEntryRepository allocationRepository;
    private final PersonaRepository personaRepository;
    private final FinancialPlanRepository financialPlanRepository;
    private final ScenarioRepository scenarioRepository;
    private final ScenarioAssetParameterRepository parameterRepository;
    private final ProjectionRepository projectionRepository;
    /**
     * Stores the ProjectionPortfolio rows that link a projection to a portfolio.
     */
    private final ProjectionPortfolioRepository memberRepository;
    /**
     * Called once per run with the user, the start year and a one-element persona list.
     */
    private final BudgetSampleDataService budgetSamples;

    /**
     * Constructor injection of all collaborators; the class keeps no other state, so every value
     * in a run comes from the repositories or the constants above.
     */
    CspSmokeFixtureService(TenantRepository tenantRepository, UserRepository userRepository,
                           PortfolioRepository portfolioRepository, PortfolioSnapshotRepository snapshotRepository,
                           PortfolioTransactionRepository transactionRepository,
                           PortfolioTransactionSpecifications transactionSpecifications,
                           AssetAllocationEntryRepository allocationRepository,
                           PersonaRepository personaRepository,
                           FinancialPlanRepository financialPlanRepository, ScenarioRepository scenarioRepository,
                           ScenarioAssetParameterRepository parameterRepository,
                           ProjectionRepository projectionRepository, ProjectionPortfolioRepository memberRepository,
                           BudgetSampleDataService budgetSamples) {
        this.tenantRepository = tenantRepository;
        this.userRepository = userRepository;
        this.portfolioRepository = portfolioRepository;
        this.snapshotRepository = snapshotRepository;
        this.transactionRepository = transactionRepository;
        this.transactionSpecifications = transactionSpecifications;
        this.allocationRepository = allocationRepository;
        this.personaRepository = personaRepository;
        this.financialPlanRepository = financialPlanRepository;
        this.scenarioRepository = scenarioRepository;
        this.parameterRepository = parameterRepository;
        this.projectionRepository = projectionRepository;
        this.memberRepository = memberRepository;
        this.budgetSamples = budgetSamples;
    }

    /**
     * One transaction covers the whole run: if the tenant or user is missing, or any save throws a
     * runtime exception, nothing from this call is committed.
     */
    @Transactional
    CspSmokeFixturePaths ensureFixtures() {
        // Fails fast when the required tenant or admin user has not been seeded; no fixture is
        // written before both exist.
        Tenant tenant = tenantRepository.findByIdentifier("system")
            .orElseThrow(() -> new IllegalStateException("System tenant not found"));
        User user = userRepository.findByEmail("admin@sample-company.example")
            .orElseThrow(() -> new IllegalStateException("Smoke admin user not found"));
        // The returned user is used from here on, because ensureSmokeUserAccess may hand back the
        // instance returned by save.
        user = ensureSmokeUserAccess(user);
        Long tenantId = tenant.getId();

        // Portfolios come first because allocations, snapshots, transactions and members all
        // filter or link by portfolio id, which exists only after save. The depot gets a fee rate
        // of 0.0025 and the cash account none.
        Portfolio cash = ensurePortfolio(tenantId, user, PREFIX + "Cash", PortfolioType.CASH_ACCOUNT, BigDecimal.ZERO);
        Portfolio depot = ensurePortfolio(tenantId, user, PREFIX + "Depot", PortfolioType.FREE_ASSETS, new BigDecimal("0.0025"));
        ensureAllocation(tenantId, user, cash, AssetClass.CASH, "100.00");
        // The depot's two entries add up to 100 percent (70 + 30), like the single 100 percent
        // entry of the cash account.
        ensureAllocation(tenantId, user, depot, AssetClass.EQUITIES, "70.00");
        ensureAllocation(tenantId, user, depot, AssetClass.FIXED_INCOME, "30.00");

        // Only the later snapshots are kept in variables, because ensureMembers links them as
        // reference snapshots.
        PortfolioSnapshot cashSnapshot = ensureSnapshot(tenantId, user, cash, SNAPSHOT_2, "120000.00");
        PortfolioSnapshot depotSnapshot = ensureSnapshot(tenantId, user, depot, SNAPSHOT_2, "480000.00");
        ensureSnapshot(tenantId, user, cash, SNAPSHOT_1, "100000.00");
        ensureSnapshot(tenantId, user, depot, SNAPSHOT_1, "420000.00");

        // One inflow and one outflow on the depot give the transaction view data of both types;
        // net flow is 25000 - 4500 = 20500.
        ensureTransaction(tenantId, user, depot, LocalDate.of(2026, 3, 15), "25000.00", TransactionType.INFLOW);
        ensureTransaction(tenantId, user, depot, LocalDate.of(2026, 4, 30), "4500.00", TransactionType.OUTFLOW);

        // The persona must exist before the budget samples and projections, which both take it.
        Persona persona = ensurePersona(tenantId, user);
        budgetSamples.ensure(user, START.getYear(), List.of(persona));
        Scenario scenario = ensureScenario(tenantId, user);
        // Expected return and volatility per asset class, one entry for each class used in the
        // allocations above; the cash return matches the scenario's cash interest rate of 0.0075.
        ensureScenarioParameter(tenantId, user, scenario, AssetClass.EQUITIES, "0.0550", "0.1400");
        ensureScenarioParameter(tenantId, user, scenario, AssetClass.FIXED_INCOME, "0.0180", "0.0400");
        ensureScenarioParameter(tenantId, user, scenario, AssetClass.CASH, "0.0075", "0.0050");
        // Both projections share scenario, persona, type and target year and differ only in name;
        // which one is the baseline is decided by the membership step below.
        Projection baseline = ensureProjection(tenantId, user, "CSP Smoke Baseline", scenario, persona,
            ProjectionType.RETIREMENT, 2046);
        Projection proposal = ensureProjection(tenantId, user, "CSP Smoke Proposal", scenario, persona,
            ProjectionType.RETIREMENT, 2046);
        FinancialPlan financialPlan = ensureFinancialPlan(tenantId, user);
        // Reassigned because the helper may return the instance returned by save, and
        // ensureMembers then updates that instance.
        baseline = ensureFinancialPlanMembership(baseline, financialPlan, true);
        proposal = ensureFinancialPlanMembership(proposal, financialPlan, false);
        // Both projections get the same two members, each pointing at the later snapshot.
        ensureMembers(tenantId, user, baseline, persona, cash, depot, cashSnapshot, depotSnapshot);
        ensureMembers(tenantId, user, proposal, persona, cash, depot, cashSnapshot, depotSnapshot);

        // Eight UI routes for the smoke check; three embed the depot id and three the baseline
        // projection id, so they resolve only after the saves above. The proposal id appears in
        // none of them.
        return new CspSmokeFixturePaths(List.of(
            "/personas",
            "/portfolio-summary",
            "/portfolio-detail/" + depot.getId(),
            "/portfoliosnapshotrelation?relation=" + depot.getId(),
            "/portfoliotransactionrelation?relation=" + depot.getId(),
            "/projection-detail/" + baseline.getId(),
            "/projection-simulation/" + baseline.getId(),
            "/scenario-comparison/" + baseline.getId()
        ));
    }

    /**
     * Finds a portfolio by tenant and exact name by scanning all portfolios, otherwise saves a new
     * CHF portfolio with the given type and fee rate. An existing match is returned unchanged, so
     * a differing type or fee rate stays as stored.
     */
    private Portfolio ensurePortfolio(Long tenantId, User user, String name, PortfolioType type, BigDecimal annualFeeRate) {
        return portfolioRepository.findAll().stream()
            .filter(portfolio -> tenantId.equals(portfolio.getTenantId()) && name.equals(portfolio.getName()))
            .findFirst()
            .orElseGet(() -> {
                Portfolio portfolio = audit(new Portfolio(), tenantId, user);
                portfolio.setName(name);
                portfolio.setDescription("Internal CSP smoke fixture");
                portfolio.setType(type);
                portfolio.setCurrency(Currency.CHF);
                portfolio.setAnnualFeeRate(annualFeeRate);
                return portfolioRepository.save(portfolio);
            });
    }

    /**
     * Ensures the user holds Role.USER and has no pending password change, saving only when one of
     * these had to change. Roles are copied into a new set, and a null role collection starts as
     * an empty set. Example: a user without USER gets it added and is saved; a user who already
     * has USER and no pending change comes back as the same object without a save.
     */
    private User ensureSmokeUserAccess(User user) {
        boolean changed = false;
        Set<Role> roles = user.getRoles() != null ? new HashSet<>(user.getRoles()) : new HashSet<>();
        // Set.add returns true only when USER was absent, so the roles are replaced only then.
        if (roles.add(Role.USER)) {
            user.setRoles(roles);
            changed = true;
        }
        if (user.isPasswordChangeRequired()) {
            user.setPasswordChangeRequired(false);
            changed = true;
        }
        return changed ? userRepository.save(user) : user;
    }

    /**
     * Creates an allocation entry when the portfolio has none for this asset class, matching by
     * portfolio id and asset class only. An existing entry keeps its percentage even if it differs
     * from the requested one.
     */
    private void ensureAllocation(Long tenantId, User user, Portfolio portfolio, AssetClass assetClass, String percentage) {
        boolean exists = allocationRepository.findAll().stream()
            .anyMatch(entry -> entry.getPortfolio() != null
                && portfolio.getId().equals(entry.getPortfolio().getId())
                && entry.getAssetClass() == assetClass);
        if (!exists) {
            AssetAllocationEntry allocation = audit(new AssetAllocationEntry(), tenantId, user);
            allocation.setPortfolio(portfolio);
            allocation.setAssetClass(assetClass);
            allocation.setPercentage(new BigDecimal(percentage));
            allocationRepository.save(allocation);
        }
    }

    /**
     * Finds the snapshot of this portfolio on this exact date, else creates one with the given
     * amount. Matching compares portfolio ids, so the portfolio has to be saved first.
     */
    private PortfolioSnapshot ensureSnapshot(Long tenantId, User user, Portfolio portfolio, LocalDate date, String amount) {
        return snapshotRepository.findAll().stream()
            .filter(snapshot -> snapshot.getPortfolio() != null
                && portfolio.getId().equals(snapshot.getPortfolio().getId())
                && date.equals(snapshot.getSnapshotDate()))
            .findFirst()
            .orElseGet(() -> {
                PortfolioSnapshot snapshot = audit(new PortfolioSnapshot(), tenantId, user);
                snapshot.setPortfolio(portfolio);
                snapshot.setSnapshotDate(date);
                snapshot.setAmount(new BigDecimal(amount));
                return snapshotRepository.save(snapshot);
            });
    }

    /**
     * Creates a transaction unless one of the same type already exists for this portfolio on this
     * date in the tenant. The amount is not part of the check, so an existing same-day inflow of
     * another amount also counts as present.
     */
    private void ensureTransaction(Long tenantId, User user, Portfolio portfolio, LocalDate date, String amount, TransactionType type) {
        // The search filters by portfolio id, so an unsaved portfolio is rejected before any
        // query.
        if (portfolio == null || portfolio.getId() == null) {
            throw new IllegalArgumentException("Persisted portfolio is required");
        }
        PortfolioTransactionSearch search = new PortfolioTransactionSearch();
        search.setPortfolioId(portfolio.getId());
        // Setting both bounds to the same date restricts the search to that single day.
        search.setDateFrom(date);
        search.setDateTo(date);
        search.setType(type);
        boolean exists = transactionRepository.exists(transactionSpecifications.addTenantFilterToSpecForTest(search, tenantId));
        if (!exists) {
            PortfolioTransaction transaction = audit(new PortfolioTransaction(), tenantId, user);
            transaction.setPortfolio(portfolio);
            transaction.setTransactionDate(date);
            transaction.setAmount(new BigDecimal(amount));
            transaction.setType(type);
            transactionRepository.save(transaction);
        }
    }

    /**
     * Looks up the persona by tenant and first name, and when none matches creates one with a
     * fixed birth date, retirement age 65 and a zero tax multiplier.
     */
    private Persona ensurePersona(Long tenantId, User user) {
        return personaRepository.findAll().stream()
            .filter(persona -> tenantId.equals(persona.getTenantId()) && "CSP Smoke Persona".equals(persona.getFirstName()))
            .findFirst()
            .orElseGet(() -> {
                Persona persona = audit(new Persona(), tenantId, user);
                persona.setFirstName("CSP Smoke Persona");
                persona.setBirthDate(LocalDate.of(1981, 4, 12));
                persona.setGender(Gender.MALE);
                persona.setTargetRetirementAge(65);
                persona.setTaxMultiplier(BigDecimal.ZERO);
                return personaRepository.save(persona);
            });
    }

    /**
     * Finds or creates the scenario by tenant and name; a scenario found this way keeps its stored
     * rates even if they differ from the values below.
     */
    private Scenario ensureScenario(Long tenantId, User user) {
        return scenarioRepository.findAll().stream()
            .filter(scenario -> tenantId.equals(scenario.getTenantId()) && "CSP Smoke Balanced".equals(scenario.getName()))
            .findFirst()
            .orElseGet(() -> {
                Scenario scenario = audit(new Scenario(), tenantId, user);
                scenario.setName("CSP Smoke Balanced");
                scenario.setCategory(ScenarioCategory.OTHER);
                scenario.setCurrency(Currency.CHF);
                scenario.setGlobalInflationRate(new BigDecimal("0.0125"));
                scenario.setCashInterestRate(new BigDecimal("0.0075"));
                scenario.setDebitInterestRate(new BigDecimal("0.0800"));
                return scenarioRepository.save(scenario);
            });
    }

    /**
     * Adds expected return and volatility for one asset class of the scenario when the repository
     * finds no parameter for that scenario and class; new entries always get a zero dividend
     * yield. An existing parameter is not updated.
     */
    private void ensureScenarioParameter(Long tenantId, User user, Scenario scenario, AssetClass assetClass,
                                         String expectedReturn, String volatility) {
        if (parameterRepository.findByScenarioIdAndAssetClass(scenario.getId(), assetClass).isEmpty()) {
            ScenarioAssetParameter parameter = audit(new ScenarioAssetParameter(), tenantId, user);
            parameter.setScenario(scenario);
            parameter.setAssetClass(assetClass);
            parameter.setExpectedReturn(new BigDecimal(expectedReturn));
            parameter.setVolatility(new BigDecimal(volatility));
            parameter.setDividendYield(BigDecimal.ZERO);
            parameterRepository.save(parameter);
        }
    }

    /**
     * Finds a projection by tenant and name, or creates one starting at START with life expectancy
     * 95, CHF base currency and inflation-adjusted output.
     */
    private Projection ensureProjection(Long tenantId, User user, String name, Scenario scenario, Persona persona,
                                        ProjectionType type, int targetYear) {
        Projection projection = projectionRepository.findAll().stream()
            .filter(candidate -> tenantId.equals(candidate.getTenantId()) && name.equals(candidate.getName()))
            .findFirst()
            .orElseGet(() -> {
                Projection created = audit(new Projection(), tenantId, user);
                created.setName(name);
                created.setDescription("Internal CSP smoke fixture");
                created.setScenario(scenario);
                created.setType(type);
                created.setSimulationStart(START);
                created.setTargetYear(targetYear);
                created.setLifeExpectancy(95);
                created.setBaseCurrency(Currency.CHF);
                created.setInflationAdjustedOutput(true);
                created.getInvolvedPersonas().add(persona);
                return projectionRepository.save(created);
            });
        // Also covers projections from an earlier run that lack the persona: it is matched by id,
        // added and the projection saved again. A freshly created projection already lists the
        // persona, so it is not saved twice.
        if (projection.getInvolvedPersonas().stream().noneMatch(existing -> persona.getId().equals(existing.getId()))) {
            projection.getInvolvedPersonas().add(persona);
            projection = projectionRepository.save(projection);
        }
        return projection;
    }

    /**
     * Finds or creates the plan by tenant and name; both projections are attached to this one
     * plan.
     */
    private FinancialPlan ensureFinancialPlan(Long tenantId, User user) {
        return financialPlanRepository.findAll().stream()
            .filter(plan -> tenantId.equals(plan.getTenantId()) && "CSP Smoke Advisory Case".equals(plan.getName()))
            .findFirst()
            .orElseGet(() -> {
                FinancialPlan plan = audit(new FinancialPlan(), tenantId, user);
                plan.setName("CSP Smoke Advisory Case");
                plan.setDescription("Internal CSP smoke fixture");
                return financialPlanRepository.save(plan);
            });
    }

    /**
     * Attaches the projection to the plan and sets its baseline flag, saving only when something
     * differs. The plan counts as different when it is missing, has no id, or has another id.
     * Example: a proposal already in this plan but flagged as baseline has its flag cleared and is
     * saved once.
     */
    private Projection ensureFinancialPlanMembership(Projection projection, FinancialPlan financialPlan,
                                                     boolean baseline) {
        boolean changed = projection.getFinancialPlan() == null
            || projection.getFinancialPlan().getId() == null
            || !projection.getFinancialPlan().getId().equals(financialPlan.getId());
        if (projection.isBaseline() != baseline) {
            projection.setBaseline(baseline);
            changed = true;
        }
        if (changed) {
            projection.setFinancialPlan(financialPlan);
            return projectionRepository.save(projection);
        }
        return projection;
    }

    /**
     * Ensures the cash and depot members of one projection, then makes the cash member its primary
     * cash member. Start values equal the later snapshot amounts; the cash member gets withdrawal
     * and investment priority 10, the depot 20.
     */
    private void ensureMembers(Long tenantId, User user, Projection projection, Persona persona,
                               Portfolio cash, Portfolio depot, PortfolioSnapshot cashSnapshot,
                               PortfolioSnapshot depotSnapshot) {
        ProjectionPortfolio cashMember = ensureMember(tenantId, user, projection, persona, cash,
            cashSnapshot, "120000.00", 10, 10);
        ensureMember(tenantId, user, projection, persona, depot, depotSnapshot, "480000.00", 20, 20);
        // The projection is saved only when its primary cash member is unset, unsaved or a
        // different member, so repeated runs do not rewrite it.
        if (projection.getPrimaryCashMember() == null
            || projection.getPrimaryCashMember().getId() == null
            || !projection.getPrimaryCashMember().getId().equals(cashMember.getId())) {
            projection.setPrimaryCashMember(cashMember);
            projectionRepository.save(projection);
        }
    }

    /**
     * Finds the member linking this projection and portfolio by their ids, else creates it with
     * persona, reference snapshot and priorities. The given value is written as both calculated
     * start value and manual override value. A found member is returned as is, even if its values
     * differ.
     */
    private ProjectionPortfolio ensureMember(Long tenantId, User user, Projection projection, Persona persona,
                                             Portfolio portfolio, PortfolioSnapshot snapshot, String value,
                                             int withdrawalPriority, int investmentPriority) {
        return memberRepository.findAll().stream()
            .filter(member -> member.getProjection() != null
                && projection.getId().equals(member.getProjection().getId())
                && member.getPortfolio() != null
                && portfolio.getId().equals(member.getPortfolio().getId()))
            .findFirst()
            .orElseGet(() -> {
                ProjectionPortfolio member = audit(new ProjectionPortfolio(), tenantId, user);
                member.setProjection(projection);
                member.setPortfolio(portfolio);
                member.setPersona(persona);
                member.setReferenceSnapshot(snapshot);
                member.setCalculatedStartValue(new BigDecimal(value));
                member.setManualOverrideValue(new BigDecimal(value));
                member.setWithdrawalPriority(withdrawalPriority);
                member.setInvestmentPriority(investmentPriority);
                return memberRepository.save(member);
            });
    }

    /**
     * Stamps tenant id and the user as creator and last modifier on a new entity and returns the
     * same object, so it can wrap a constructor call.
     */
    private <T extends BaseEntityAuditSecurity<User>> T audit(T entity, Long tenantId, User user) {
        entity.setTenantId(tenantId);
        entity.setCreatedUser(user);
        entity.setModifiedUser(user);
        return entity;
    }
}
