/*
 * Creates, inspects, completes and deletes a tenant's demo finance data. The data is a
 * four-portfolio household with two parents and two children, a retired couple with two
 * portfolios, catalog scenarios, projections, income and expense streams, and money-flow diagrams.
 * Every public method first resolves the user's tenant, and every write path takes a pessimistic
 * lock on the tenant row before it reads anything. Sample entities are recognised either by a name
 * that starts with one of the sample prefixes or by the sample marker, and sampleEntities merges
 * both lookups. Budget, real-estate and variant parts are handled by three sibling services, which
 * receive the loaded projections and personas.
 */
package ch.horizon.finance.service.sampledata;

import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity_;
import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.deletion.FinanceDeletionSearch;
import ch.horizon.finance.domain.flowdiagram.MoneyFlowDiagramSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSnapshotSearch;
import ch.horizon.finance.domain.portfolio.PortfolioTransactionSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDiagram;
import ch.horizon.finance.model.flowdiagram.MoneyFlowDocument;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.CivilStatus;
import ch.horizon.finance.model.persona.Gender;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.AssetAllocationEntry;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.portfolio.PortfolioSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioTransaction;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.repository.cashflow.EmploymentIncomeRepository;
import ch.horizon.finance.repository.cashflow.RecurringStreamRepository;
import ch.horizon.finance.repository.flowdiagram.MoneyFlowDiagramRepository;
import ch.horizon.finance.repository.persona.PersonaRepository;
import ch.horizon.finance.repository.plan.FinancialGoalRepository;
import ch.horizon.finance.repository.plan.FinancialPlanRepository;
import ch.horizon.finance.repository.portfolio.AssetAllocationEntryRepository;
import ch.horizon.finance.repository.portfolio.PortfolioRepository;
import ch.horizon.finance.repository.portfolio.PortfolioSnapshotRepository;
import ch.horizon.finance.repository.portfolio.PortfolioTransactionRepository;
import ch.horizon.finance.repository.projection.ProjectionPortfolioRepository;
import ch.horizon.finance.repository.projection.ProjectionRepository;
import ch.horizon.finance.repository.simulation.ScenarioAssetParameterRepository;
import ch.horizon.finance.repository.simulation.ScenarioRepository;
import ch.horizon.finance.service.deletion.FinanceDeletionService;
import ch.horizon.finance.specification.cashflow.EmploymentIncomeSpecifications;
import ch.horizon.finance.specification.cashflow.RecurringStreamSpecifications;
import ch.horizon.finance.specification.flowdiagram.MoneyFlowDiagramSpecifications;
import ch.horizon.finance.specification.persona.PersonaSpecifications;
import ch.horizon.finance.specification.plan.FinancialGoalSpecifications;
import ch.horizon.finance.specification.plan.FinancialPlanSpecifications;
import ch.horizon.finance.specification.portfolio.PortfolioSnapshotSpecifications;
import ch.horizon.finance.specification.portfolio.PortfolioSpecifications;
import ch.horizon.finance.specification.portfolio.PortfolioTransactionSpecifications;
import ch.horizon.finance.specification.projection.ProjectionSpecifications;
import ch.horizon.finance.specification.simulation.ScenarioSpecifications;
import ch.horizon.tenant.model.Tenant;
import ch.horizon.user.model.User;

import jakarta.persistence.EntityManager;
import jakarta.persistence.LockModeType;

import java.math.BigDecimal;
import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Slice;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Loads, completes and removes the marked Keller sample data of a tenant.
 */
@Service
public class FinanceSampleDataService {

    /**
     * The three name prefixes that are recognised as sample data. Newly created entities carry
     * none of them and are found through the marker, while names that bear any of them are still
     * matched by hasSampleName, portfolioKey and the prefix finder queries.
     */
    private static final String PREFIX = "Finavita Beispiel ";
    private static final String PREVIOUS_PREFIX = "Finflow Beispiel ";
    private static final String LEGACY_PREFIX = "FinFlow Beispiel ";
    /**
     * The order of this list is the order in which sampleEntities queries the prefixes, and the
     * order in which portfolioKey builds its names after the empty prefix.
     */
    private static final List<String> SAMPLE_PREFIXES = List.of(PREFIX, PREVIOUS_PREFIX, LEGACY_PREFIX);
    /**
     * Names of the retired couple's two portfolios. hasSampleName compares whole names, so "Depot"
     * never matches the retirement depot name and the two depots are told apart by exact equality.
     */
    private static final String RETIREMENT_ACCOUNT = "Pensionierung Privatkonto";
    private static final String RETIREMENT_DEPOT = "Pensionierung Depot";
    /**
     * Closing values of the retired couple's cash and depot histories. They also become those
     * members' start values, and sampleClosingValue returns them when generatedTransactions
     * regenerates these histories for comparison.
     */
    private static final BigDecimal RETIREMENT_CASH_VALUE = new BigDecimal("40000.00");
    private static final BigDecimal RETIREMENT_DEPOT_VALUE = new BigDecimal("360000.00");

    /**
     * Every "today", budget year and stale-simulation timestamp in this class comes from this
     * clock, so all dates follow the injected clock and not the system default.
     */
    private final Clock clock;
    private final PortfolioTransactionRepository transactionRepository;
    private final PortfolioRepository portfolioRepository;
    private final PortfolioSnapshotRepository snapshotRepository;
    private final AssetAllocationEntryRepository allocationRepository;
    private final PersonaRepository personaRepository;
    private final FinancialPlanRepository financialPlanRepository;
    private final ScenarioRepository scenarioRepository;
    private final ScenarioAssetParameterRepository parameterRepository;
    private final ProjectionRepository projectionRepository;
    private final ProjectionPortfolioRepository memberRepository;
    private final EmploymentIncomeRepository employmentIncomeRepository;
    private final RecurringStreamRepository recurringStreamRepository;
    private final MoneyFlowDiagramRepository moneyFlowDiagramRepository;
    /**
     * Supplies the base diagram specification that ownedDiagrams narrows to one tenant.
     */
    private final MoneyFlowDiagramSpecifications moneyFlowDiagramSpecifications;
    private final FinanceDeletionService deletionService;
    private final EntityManager entityManager;
    /**
     * Sibling services that own the budget, real-estate and projection-variant parts of the sample
     * set. This class calls their exists, needs…, ensure and includeDeletion methods so that those
     * parts are checked, loaded and deleted together with the core entities.
     */
    private final BudgetSampleDataService budgetSamples;
    private final FinflowSampleRealEstateService realEstateSamples;
    private final FinflowSampleVariantService variantSamples;
    private final FinancialGoalRepository financialGoalRepository;

    /**
     * Plain constructor injection; the order of the assignments has no effect.
     */
    public FinanceSampleDataService(PortfolioRepository portfolioRepository,
                                    PortfolioSnapshotRepository snapshotRepository,
                                    AssetAllocationEntryRepository allocationRepository,
                                    PersonaRepository personaRepository,
                                    FinancialPlanRepository financialPlanRepository,
                                    ScenarioRepository scenarioRepository,
                                    ScenarioAssetParameterRepository parameterRepository,
                                    ProjectionRepository projectionRepository,
                                    ProjectionPortfolioRepository memberRepository,
                                    EmploymentIncomeRepository employmentIncomeRepository,
                                    RecurringStreamRepository recurringStreamRepository,
                                    MoneyFlowDiagramRepository moneyFlowDiagramRepository,
                                    MoneyFlowDiagramSpecifications moneyFlowDiagramSpecifications,
                                    FinanceDeletionService deletionService,
                                    EntityManager entityManager,
                                    PortfolioTransactionRepository transactionRepository,
                                    Clock clock,
                                    BudgetSampleDataService budgetSamples,
                                    FinflowSampleRealEstateService realEstateSamples,
                                    FinflowSampleVariantService variantSamples,
                                    FinancialGoalRepository financialGoalRepository) {
        this.financialGoalRepository = financialGoalRepository;
        this.variantSamples = variantSamples;
        this.realEstateSamples = realEstateSamples;
        this.budgetSamples = budgetSamples;
        this.clock = clock;
        this.transactionRepository = transactionRepository;
        this.portfolioRepository = portfolioRepository;
        this.snapshotRepository = snapshotRepository;
        this.allocationRepository = allocationRepository;
        this.personaRepository = personaRepository;
        this.financialPlanRepository = financialPlanRepository;
        this.scenarioRepository = scenarioRepository;
        this.parameterRepository = parameterRepository;
        this.projectionRepository = projectionRepository;
        this.memberRepository = memberRepository;
        this.employmentIncomeRepository = employmentIncomeRepository;
        this.recurringStreamRepository = recurringStreamRepository;
        this.moneyFlowDiagramRepository = moneyFlowDiagramRepository;
        this.moneyFlowDiagramSpecifications = moneyFlowDiagramSpecifications;
        this.deletionService = deletionService;
        this.entityManager = entityManager;
    }

    /**
     * A lighter check than getSampleDataState: it uses exists queries for portfolios and diagrams
     * and stops at the first part found. It still loads the full sample scenario list.
     */
    @Transactional(readOnly = true)
    public boolean hasSampleData(User user) {
        Long tenantId = tenantId(user);
        return hasSamplePortfolios(tenantId)
                || hasGeneratedSampleDiagrams(tenantId)
                || !sampleScenarios(tenantId).isEmpty()
                || budgetSamples.exists(tenantId)
                || realEstateSamples.exists(tenantId);
    }

    /**
     * Delegates to getSampleDataState, so it runs the full completeness check including every
     * sibling-service query.
     */
    @Transactional(readOnly = true)
    public boolean canLoadSampleData(User user) {
        return getSampleDataState(user).canLoad();
    }

    /**
     * Builds one view of the tenant's sample data: whether any part exists, whether a load call
     * would still add something, and which currency template the present portfolios fit.
     */
    @Transactional(readOnly = true)
    public SampleDataState getSampleDataState(User user) {
        Long tenantId = tenantId(user);
        List<Portfolio> portfolios = samplePortfolios(tenantId);
        boolean hasPortfolios = !portfolios.isEmpty();
        List<Scenario> scenarios = sampleScenarios(tenantId);
        // Personas and projections are loaded only when sample portfolios exist. Without
        // portfolios, canLoad is already true from its first operand and these lists are never
        // read.
        List<Persona> people = hasPortfolios ? samplePersonas(tenantId) : List.of();
        List<Projection> plans = hasPortfolios ? sampleProjections(tenantId) : List.of();
        boolean hasSampleData = hasPortfolios
                || !scenarios.isEmpty()
                || hasGeneratedSampleDiagrams(tenantId)
                || budgetSamples.exists(tenantId)
                || realEstateSamples.exists(tenantId);
        // Because && binds tighter than ||, the family-only checks in the parentheses form one
        // operand that counts only when isFamilySet is true; the other conditions apply to any
        // sample set. Each operand corresponds to a completion step that loadFor can run, and the
        // first, no portfolios at all, means a full creation.
        boolean canLoad = !hasPortfolios
                || variantSamples.needsCompletion(tenantId, plans)
                || realEstateSamples.needsCompletion(tenantId, plans, people)
                || people.stream().anyMatch(person -> needsSampleTaxCompletion(tenantId, person))
                || budgetSamples.needsComparisonSetup(tenantId)
                || hasMissingSampleDiagrams(tenantId, portfolios)
                || hasMissingSampleScenarios(scenarios)
                || isFamilySet(portfolios)
                && (budgetSamples.needsPersonBackfill(tenantId)
                || budgetSamples.needsReferenceIcons(tenantId)
                || budgetSamples.needsFamily(tenantId)
                || budgetSamples.needsGrandparents(tenantId)
                || portfolios.stream().anyMatch(portfolio -> portfolio.getPersonas().isEmpty()));
        // detectTemplate gives the template the existing portfolios fit. It is empty when there
        // are none or when the currency mix fits neither template.
        return new SampleDataState(hasSampleData, canLoad, detectTemplate(portfolios));
    }

    /**
     * When the tenant has no sample portfolios, creates the whole sample set. When it has some,
     * fills in only the missing parts, leaves existing entities as they are, and reports whether
     * anything was added.
     */
    @Transactional
    public SampleDataResult loadFor(User user, FinanceSampleDataTemplate template) {
        // The demo-mode write check and the null template check run before the tenant is resolved
        // or locked, so a rejected call touches no data.
        DemoAccess.checkWriteAllowed();
        Objects.requireNonNull(template, "Sample-data template must not be null");
        Long tenantId = tenantId(user);
        // Holds a pessimistic write lock on the tenant row until the transaction ends. Two
        // concurrent loads for the same tenant therefore run one after the other, so they cannot
        // both see no portfolios and both create a set.
        lockTenant(tenantId);
        // Runs before the portfolio check, so the comparison setup is completed on both paths. Its
        // flag only feeds the result on the completion path, because createFor always reports
        // CREATED.
        boolean comparisonsAdded = budgetSamples.completeComparisonSetup(user);
        List<Portfolio> portfolios = samplePortfolios(tenantId);
        boolean hasPortfolios = !portfolios.isEmpty();
        // Completion path: each step below returns whether it added or changed something, and the
        // flags are combined into the result at the end.
        if (hasPortfolios) {
            List<Persona> people = samplePersonas(tenantId);
            List<Projection> plans = sampleProjections(tenantId);
            boolean taxDataAdded = completeSampleTaxData(tenantId, people);
            List<Scenario> scenarios = sampleScenarios(tenantId);
            // Scenarios are created only when at least one catalog name is absent; the list that
            // ensureSampleScenarios returns is discarded here.
            boolean incompleteScenarios = hasMissingSampleScenarios(scenarios);
            if (incompleteScenarios) {
                ensureSampleScenarios(tenantId, user, scenarios);
            }
            // Budget entries are ensured only for family sets, and only for personas whose first
            // name matches one of the six listed names, with or without a prefix. The budget year
            // comes from the injected clock.
            boolean budgetAdded = isFamilySet(portfolios)
                    && budgetSamples.ensure(user, LocalDate.now(clock).getYear(),
                            people.stream()
                                    .filter(p -> hasSampleName(p.getFirstName(), "Alex")
                                            || hasSampleName(p.getFirstName(), "Sam")
                                            || hasSampleName(p.getFirstName(), "Daniel Keller")
                                            || hasSampleName(p.getFirstName(), "Julia Keller")
                                            || hasSampleName(p.getFirstName(), "Mia Keller")
                                            || hasSampleName(p.getFirstName(), "Leo Keller"))
                                    .toList());
            // The grandparents' budget is added only when exactly two matching personas are found.
            // With one, with none, or with a duplicate under a second prefix that makes three, it
            // is skipped.
            List<Persona> grandparents = people.stream()
                    .filter(p -> hasSampleName(p.getFirstName(), "Peter Keller")
                            || hasSampleName(p.getFirstName(), "Claudia Keller"))
                    .toList();
            if (isFamilySet(portfolios) && grandparents.size() == 2) {
                budgetAdded |= budgetSamples.ensureGrandparents(user,
                        LocalDate.now(clock).getYear(), grandparents);
            }
            // Owners are backfilled only for family sets; backfillPortfolioPeople applies its
            // all-or-nothing name matching per portfolio.
            boolean peopleAdded = isFamilySet(portfolios)
                    && backfillPortfolioPeople(tenantId, portfolios, people);
            boolean diagramsAdded = backfillSampleDiagrams(tenantId, user, portfolios);
            boolean realEstateAdded = realEstateSamples.ensure(user, plans, people);
            boolean variantsAdded = variantSamples.ensure(user, plans);
            // ALREADY_EXISTS is returned only when none of the eight steps added anything,
            // including the comparison setup done before the branch. Example: everything is
            // complete except one missing catalog scenario, so incompleteScenarios is true and the
            // result is CREATED.
            return !variantsAdded && !taxDataAdded && !realEstateAdded
                    && !incompleteScenarios && !diagramsAdded && !budgetAdded
                    && !peopleAdded && !comparisonsAdded
                    ? SampleDataResult.ALREADY_EXISTS
                    : SampleDataResult.CREATED;
        }
        // No sample portfolio was found, so the whole set is built from the given template.
        return createFor(user, template);
    }

    /**
     * Deletes the current sample set and builds a fresh one from the given template, both in one
     * serializable transaction. If deletion is refused because the tenant's own data references
     * sample entities, nothing is created.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public SampleDataResult replaceFor(User user, FinanceSampleDataTemplate template) {
        DemoAccess.checkWriteAllowed();
        Objects.requireNonNull(template, "Sample-data template must not be null");
        // The lock is taken before deleteFor runs, and deleteFor locks the same row again within
        // this transaction.
        lockTenant(tenantId(user));
        // A NOTHING_TO_DELETE result is not checked, so creation goes ahead just as after DELETED.
        SampleDataDeleteResult deleteResult = deleteFor(user);
        if (deleteResult == SampleDataDeleteResult.REFERENCED_BY_OWN_DATA) {
            return SampleDataResult.REFERENCED_BY_OWN_DATA;
        }
        return createFor(user, template);
    }

    /**
     * Removes every sample entity the deletion service accepts, deletes generated diagrams, and
     * unlinks the removed sample portfolios from diagrams the user has changed.
     */
    @Transactional(isolation = Isolation.SERIALIZABLE)
    public SampleDataDeleteResult deleteFor(User user) {
        DemoAccess.checkWriteAllowed();
        Long tenantId = tenantId(user);
        lockTenant(tenantId);
        List<Portfolio> portfolios = samplePortfolios(tenantId);
        List<Projection> projections = sampleProjections(tenantId);
        List<Persona> personas = samplePersonas(tenantId);
        List<FinancialPlan> financialPlans = sampleFinancialPlans(tenantId);
        List<Scenario> scenarios = sampleScenarios(tenantId);
        List<EmploymentIncome> employmentIncomes = sampleEmploymentIncomes(tenantId);
        List<RecurringStream> recurringStreams = sampleRecurringStreams(tenantId);
        List<FinancialGoal> financialGoals = sampleFinancialGoals(tenantId);
        List<MoneyFlowDiagram> diagrams = sampleDiagrams(tenantId);
        // Generated diagrams alone are enough to make a delete call do work, so they are checked
        // separately from the entity lists.
        boolean hasGeneratedDiagrams = diagrams.stream().anyMatch(this::isGeneratedSampleDiagram);
        // Diagrams are not part of this flag. A tenant with only generated diagrams therefore
        // skips the deletion search and goes straight to diagram removal.
        boolean hasFinanceSampleData = !portfolios.isEmpty()
                || !projections.isEmpty()
                || !personas.isEmpty()
                || !financialPlans.isEmpty()
                || !scenarios.isEmpty()
                || !employmentIncomes.isEmpty()
                || !recurringStreams.isEmpty()
                || !financialGoals.isEmpty()
                || budgetSamples.exists(tenantId)
                || realEstateSamples.exists(tenantId);
        // No sample data of any kind exists, so the call changes nothing and reports that.
        if (!hasFinanceSampleData && !hasGeneratedDiagrams) {
            return SampleDataDeleteResult.NOTHING_TO_DELETE;
        }
        if (hasFinanceSampleData) {
            // One search collects every part: the budget and real-estate services add their
            // entities to it before the core lists are added. This lets a single deletion call
            // accept or refuse the whole set.
            FinanceDeletionSearch search = new FinanceDeletionSearch(tenantId);
            search.retainUnselected(EmploymentIncome.class);
            search.retainUnselected(RecurringStream.class);
            search.retainUnselected(FinancialGoal.class);
            budgetSamples.includeDeletion(tenantId, search);
            realEstateSamples.includeDeletion(tenantId, search);
            // Only the transactions of portfolios whose stored history still equals the
            // regenerated sample history are included. The transactions of edited portfolios are
            // left out of the search.
            search.include(PortfolioTransaction.class, generatedTransactions(tenantId, portfolios));
            search.include(Portfolio.class, portfolios);
            search.include(Projection.class, projections);
            search.include(Persona.class, personas);
            search.include(FinancialPlan.class, financialPlans);
            search.include(Scenario.class, scenarios);
            search.include(EmploymentIncome.class, employmentIncomes);
            search.include(RecurringStream.class, recurringStreams);
            search.include(FinancialGoal.class, financialGoals);
            // A false result means the tenant's own data references sample entities. The method
            // then returns before any diagram is touched.
            if (!deletionService.delete(search)) {
                return SampleDataDeleteResult.REFERENCED_BY_OWN_DATA;
            }
        }
        // After a deletion, the diagrams are loaded again instead of reusing the list from before
        // it. When no deletion ran, the earlier list is still current.
        removeOrDetachSampleDiagrams(
                hasFinanceSampleData ? sampleDiagrams(tenantId) : diagrams,
                portfolios);
        return SampleDataDeleteResult.DELETED;
    }

    /**
     * Builds the complete sample set in dependency order. First portfolios with allocations and
     * histories, then personas and ownership, scenarios, the household plan with its projection,
     * members, incomes and expenses. Then come the retired couple's case, diagrams, budgets and
     * variants.
     */
    private SampleDataResult createFor(User user, FinanceSampleDataTemplate template) {
        Long tenantId = tenantId(user);
        LocalDate today = LocalDate.now(clock);
        LocalDate simulationStart = today;
        // Catalog values whose current values become the household members' start values. The
        // short createHistory overload uses the same values as history closing values, so members
        // and snapshots agree.
        var accountValues = FinflowSamplePortfolioCatalog.values(FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT);
        var depotValues = FinflowSamplePortfolioCatalog.values(FinflowSamplePortfolioCatalog.PortfolioKey.DEPOT);
        var pillar3aValues = FinflowSamplePortfolioCatalog.values(FinflowSamplePortfolioCatalog.PortfolioKey.PILLAR_3A);
        var pensionValues = FinflowSamplePortfolioCatalog.values(FinflowSamplePortfolioCatalog.PortfolioKey.PENSION_FUND);

        // The depot's currency comes from the template. The other three household portfolios are
        // always CHF, so only the depot's currency differs between templates.
        Portfolio account = createPortfolio(tenantId, user,
                "Privatkonto", PortfolioType.CASH_ACCOUNT, Currency.CHF, BigDecimal.ZERO);
        Portfolio depot = createPortfolio(tenantId, user,
                "Depot", PortfolioType.FREE_ASSETS, template.getDepotCurrency(), new BigDecimal("0.0025"));
        Portfolio pillar3a = createPortfolio(tenantId, user,
                "Saeule 3a", PortfolioType.PENSION_3A, Currency.CHF, new BigDecimal("0.0040"));
        Portfolio pension = createPortfolio(tenantId, user,
                "Pensionskasse", PortfolioType.PENSION_FUND, Currency.CHF, BigDecimal.ZERO);

        // The allocation percentages sum to 100 for each portfolio: account 100, depot 70+20+10,
        // pillar 3a 55+45, pension fund 70+30.
        createAllocation(tenantId, user, account, AssetClass.CASH, "100.00");
        createAllocation(tenantId, user, depot, AssetClass.EQUITIES, "70.00");
        createAllocation(tenantId, user, depot, AssetClass.FIXED_INCOME, "20.00");
        createAllocation(tenantId, user, depot, AssetClass.CASH, "10.00");
        createAllocation(tenantId, user, pillar3a, AssetClass.EQUITIES, "55.00");
        createAllocation(tenantId, user, pillar3a, AssetClass.FIXED_INCOME, "45.00");
        createAllocation(tenantId, user, pension, AssetClass.FIXED_INCOME, "70.00");
        createAllocation(tenantId, user, pension, AssetClass.EQUITIES, "30.00");
        // Each call saves the generated transactions and valuations and returns the last snapshot.
        // The matching projection member uses that snapshot as its reference snapshot.
        PortfolioSnapshot accountSnapshot = createHistory(tenantId, user, account,
                FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT, template, today);
        PortfolioSnapshot depotSnapshot = createHistory(tenantId, user, depot,
                FinflowSamplePortfolioCatalog.PortfolioKey.DEPOT, template, today);
        PortfolioSnapshot pillar3aSnapshot = createHistory(tenantId, user, pillar3a,
                FinflowSamplePortfolioCatalog.PortfolioKey.PILLAR_3A, template, today);
        PortfolioSnapshot pensionSnapshot = createHistory(tenantId, user, pension,
                FinflowSamplePortfolioCatalog.PortfolioKey.PENSION_FUND, template, today);

        // Birth dates are counted back from today, so the parents are 38 and 37 years old on any
        // clock date.
        Persona daniel = createPersona(tenantId, user, "Daniel Keller",
                today.minusYears(38), Gender.MALE, CivilStatus.MARRIED);
        Persona julia = createPersona(tenantId, user, "Julia Keller",
                today.minusYears(37), Gender.FEMALE, CivilStatus.MARRIED);
        // Two children (Mia 10, Leo 8) without own portfolios.
        Persona mia = createPersona(tenantId, user, "Mia Keller",
                today.minusYears(10), Gender.FEMALE, CivilStatus.SINGLE);
        Persona leo = createPersona(tenantId, user, "Leo Keller",
                today.minusYears(8), Gender.MALE, CivilStatus.SINGLE);
        // Ownership: the cash account is shared, the depot and pillar 3a belong to the second
        // parent, and the pension fund belongs to the first. backfillPortfolioPeople restores the
        // same mapping by name.
        account.setPersonas(Set.of(daniel, julia));
        depot.setPersonas(Set.of(julia));
        pillar3a.setPersonas(Set.of(julia));
        pension.setPersonas(Set.of(daniel));
        // Passing an empty list makes every catalog scenario a new one. The first in catalog order
        // becomes the scenario of both sample projections.
        Scenario scenario = ensureSampleScenarios(tenantId, user, List.of()).getFirst();
        // The household plan runs until the younger spouse (Julia) turns 95.
        int targetYear = julia.getBirthDate().getYear() + 95;
        final String householdDescription = "Daniel (100 %) und "
                + "Julia (60 %) mit Mia und Leo: 11’000 CHF "
                + "Nettolohn, 8’800 CHF Monatsbedarf. Fiktive Annahmen; "
                + "Kinderkosten bis Leo 18 ist. AHV als Beispiel, PK "
                + "und Säule 3a als Kapital. Monatsdurchschnitte.";
        FinancialPlan householdPlan = createFinancialPlan(tenantId, user, "Familie Keller",
                householdDescription);
        Projection projection = createProjection(tenantId, user, scenario, List.of(daniel, julia),
                simulationStart, targetYear, householdPlan, "Familie Keller",
                householdDescription);
        // Priorities rise in steps of ten from the cash account to the pension fund, with the same
        // value for withdrawal and investment.
        ProjectionPortfolio cashMember = createMember(tenantId, user, projection, daniel, account,
                accountSnapshot, accountValues.currentValue(), 10, 10);
        // Must be set before the pension members and incomes are created. createMember links
        // pillar 3a and pension-fund members to the primary cash member as their liquidation
        // target, and createEmploymentIncome reads it as the income target.
        projection.setPrimaryCashMember(cashMember);
        createMember(tenantId, user, projection, julia, depot, depotSnapshot,
                depotValues.currentValue(), 20, 20);
        createMember(tenantId, user, projection, julia, pillar3a, pillar3aSnapshot,
                pillar3aValues.currentValue(), 30, 30);
        createMember(tenantId, user, projection, daniel, pension, pensionSnapshot,
                pensionValues.currentValue(), 40, 40);
        // Saves the projection again so the primary cash member assignment is stored.
        projectionRepository.save(projection);
        createEmploymentIncome(tenantId, user, projection, daniel, "Lohn Daniel Keller (100 %)",
                FinavitaFamilyCatalog.DANIEL_SALARY.toPlainString(), simulationStart);
        createEmploymentIncome(tenantId, user, projection, julia, "Lohn Julia Keller (60 %)",
                FinavitaFamilyCatalog.JULIA_SALARY.toPlainString(), simulationStart);
        // State pension incomes start at retirement, pay into the cash member, and are
        // inflation-linked.
        createRetirementIncome(tenantId, user, projection, daniel, cashMember,
                "AHV Daniel Keller (Annahme)", "2300.00",
                StreamCategory.AHV_RENT, true);
        createRetirementIncome(tenantId, user, projection, julia, cashMember,
                "AHV Julia Keller (Annahme)", "2300.00",
                StreamCategory.AHV_RENT, true);
        // Household expenses; the children's costs end after ten years.
        createHouseholdExpenses(tenantId, user, projection, cashMember, false,
                simulationStart, targetYear);
        // Real-estate samples are attached to the household projection and the two parents only;
        // the children are not passed.
        realEstateSamples.ensure(user, List.of(projection), List.of(daniel, julia));

        // The retired couple shares the household's scenario and template. Their two personas are
        // returned for the grandparents' budget below.
        List<Persona> grandparents = createRetirementCase(tenantId, user, scenario, template, today);
        createSampleDiagrams(tenantId, user, account, depot, pillar3a);
        budgetSamples.ensure(user, today.getYear(), List.of(daniel, julia, mia, leo));
        budgetSamples.ensureGrandparents(user, today.getYear(), grandparents);
        // Variants run last and receive all sample projections re-queried from the repository, so
        // both the household projection and the retired couple's projection are included.
        variantSamples.ensure(user, sampleProjections(tenantId));
        return SampleDataResult.CREATED;
    }

    /**
     * Assigns the original owners to sample portfolios without any owner; portfolios that
     * already have owners stay unchanged.
     */
    private boolean backfillPortfolioPeople(Long tenantId, List<Portfolio> portfolios,
                                            List<Persona> people) {
        boolean changed = false;
        for (Portfolio portfolio : portfolios) {
            if (!portfolio.getPersonas().isEmpty()) {
                continue;
            }
            List<String> names;
            // Names are compared exactly, so the retirement portfolios never fall into the depot
            // branch below.
            if (hasSampleName(portfolio.getName(), "Privatkonto")) {
                names = List.of("Daniel Keller", "Julia Keller");
            } else if (hasSampleName(portfolio.getName(), "Pensionskasse")) {
                names = List.of("Daniel Keller");
            } else if (hasSampleName(portfolio.getName(), RETIREMENT_ACCOUNT)) {
                names = List.of("Peter Keller", "Claudia Keller");
            } else if (hasSampleName(portfolio.getName(), RETIREMENT_DEPOT)) {
                names = List.of("Claudia Keller");
            } else if (hasSampleName(portfolio.getName(), "Depot")
                    || hasSampleName(portfolio.getName(), "Saeule 3a")) {
                names = List.of("Julia Keller");
            } else {
                continue;
            }
            // Collects every persona whose first name matches one of the required names, with or
            // without a prefix.
            Set<Persona> selected = people.stream()
                    .filter(person -> names.stream().anyMatch(
                            name -> hasSampleName(person.getFirstName(), name)))
                    .collect(Collectors.toSet());
            // Owners are assigned only when the match count equals the required count. One missing
            // owner, or a duplicate persona under a second prefix, leaves the portfolio without
            // owners. Example: the shared cash account needs two people; finding only one gives 1
            // ≠ 2, so nothing changes.
            if (selected.size() == names.size()) {
                portfolio.setPersonas(selected);
                portfolioRepository.save(portfolio);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * A family set contains a marked portfolio or one whose description carries the Keller
     * sample key.
     */
    private boolean isFamilySet(List<Portfolio> portfolios) {
        // Stops at the first portfolio that qualifies. A null description fails only the
        // description test, not the marker test.
        return portfolios.stream().anyMatch(portfolio ->
                FinanceSampleDataMarker.isMarked(portfolio)
                        || portfolio.getDescription() != null
                        && portfolio.getDescription()
                        .startsWith("finavita-keller-v1:"));
    }

    /**
     * Creates the missing sample diagrams once the account, depot and pillar 3a portfolios
     * exist.
     */
    private boolean backfillSampleDiagrams(Long tenantId, User user,
                                           List<Portfolio> portfolios) {
        // Each of the three portfolios is looked up by exact sample name. Without all three, no
        // diagram is built and false is returned.
        Optional<Portfolio> account = samplePortfolio(portfolios, "Privatkonto");
        Optional<Portfolio> depot = samplePortfolio(portfolios, "Depot");
        Optional<Portfolio> pillar3a = samplePortfolio(portfolios, "Saeule 3a");
        if (account.isEmpty() || depot.isEmpty() || pillar3a.isEmpty()) {
            return false;
        }
        return createSampleDiagrams(tenantId, user, account.get(), depot.get(), pillar3a.get());
    }

    /**
     * Read-only counterpart of backfillSampleDiagrams. It builds the same catalog samples and
     * reports whether any marker is absent, without saving anything.
     */
    private boolean hasMissingSampleDiagrams(Long tenantId, List<Portfolio> portfolios) {
        Optional<Portfolio> account = samplePortfolio(portfolios, "Privatkonto");
        Optional<Portfolio> depot = samplePortfolio(portfolios, "Depot");
        Optional<Portfolio> pillar3a = samplePortfolio(portfolios, "Saeule 3a");
        if (account.isEmpty() || depot.isEmpty() || pillar3a.isEmpty()) {
            return false;
        }
        // Markers are the station ids of diagrams that already point at this account. Diagrams
        // built around a different account do not count.
        Set<String> existingMarkers = sampleDiagramMarkers(tenantId, account.get());
        return FinflowSampleMoneyFlowCatalog.create(account.get(), depot.get(), pillar3a.get(),
                        isFamilySet(portfolios)).stream()
                .anyMatch(sample -> !existingMarkers.contains(sample.marker()));
    }

    /**
     * When several portfolios carry the same name under different prefixes, the first in list
     * order wins.
     */
    private Optional<Portfolio> samplePortfolio(List<Portfolio> portfolios, String name) {
        return portfolios.stream()
                .filter(portfolio -> hasSampleName(portfolio.getName(), name))
                .findFirst();
    }

    /**
     * Saves one marked diagram for each catalog sample whose marker is not yet present, and
     * reports whether at least one was saved. A second call right after adds nothing.
     */
    private boolean createSampleDiagrams(Long tenantId, User user,
                                         Portfolio account, Portfolio depot, Portfolio pillar3a) {
        Set<String> existingMarkers = sampleDiagramMarkers(tenantId, account);
        boolean created = false;
        // The family variant of the catalog is chosen from the account alone.
        for (var sample : FinflowSampleMoneyFlowCatalog.create(account, depot, pillar3a,
                isFamilySet(List.of(account)))) {
            if (existingMarkers.contains(sample.marker())) {
                continue;
            }
            MoneyFlowDiagram diagram = new MoneyFlowDiagram();
            diagram.setTenantId(tenantId);
            diagram.setCreatedUser(user);
            diagram.setModifiedUser(user);
            diagram.setTitle(sample.title());
            diagram.setDocument(sample.document());
            FinanceSampleDataMarker.mark(moneyFlowDiagramRepository.save(diagram));
            created = true;
        }
        return created;
    }

    /**
     * Example: a stored diagram has stations a and b, and b points at the account, so both a and b
     * are returned. A diagram whose stations never point at the account contributes nothing.
     */
    private Set<String> sampleDiagramMarkers(Long tenantId, Portfolio account) {
        return sampleDiagrams(tenantId).stream()
                .filter(diagram -> diagram.getDocument() != null)
                .map(MoneyFlowDiagram::getDocument)
                .filter(document -> document.stations().stream()
                        .anyMatch(station -> Objects.equals(account.getId(), station.portfolioId())))
                .flatMap(document -> document.stations().stream())
                .map(MoneyFlowDocument.Station::id)
                .collect(Collectors.toSet());
    }

    /**
     * Checks in two stages. A single exists query first looks for tenant diagrams with a generated
     * title that are at version 0 or marker-owned. Those candidates are then read page by page and
     * tested with isGeneratedSampleDiagram until one passes.
     */
    private boolean hasGeneratedSampleDiagrams(Long tenantId) {
        // The title and version-or-marker clauses narrow the candidates in the database. The exact
        // test is still isGeneratedSampleDiagram, which also inspects the document.
        Specification<MoneyFlowDiagram> candidates = ownedDiagrams(tenantId)
                .and((root, query, builder) -> builder.and(
                        root.get("title").in(FinflowSampleMoneyFlowCatalog.GENERATED_TITLES),
                        builder.or(builder.equal(root.get("version"), 0),
                                FinanceSampleDataMarker.<MoneyFlowDiagram>owned(tenantId)
                                        .toPredicate(root, query, builder))));
        if (!moneyFlowDiagramRepository.exists(candidates)) {
            return false;
        }
        // Reads pages of two, sorted by id. The loop stops at the first generated diagram or after
        // the last page.
        int page = 0;
        Slice<MoneyFlowDiagram> slice;
        do {
            slice = moneyFlowDiagramRepository.findAllBy(candidates,
                    PageRequest.of(page++, 2, Sort.by("id")));
            if (slice.getContent().stream().anyMatch(this::isGeneratedSampleDiagram)) {
                return true;
            }
        } while (slice.hasNext());
        return false;
    }

    /**
     * A diagram counts as generated only when all three hold: its version is at the untouched
     * value, the sample catalog recognises its document, and its title is one of the generated
     * titles. An update that raises its version makes it count as user-owned.
     */
    private boolean isGeneratedSampleDiagram(MoneyFlowDiagram diagram) {
        return untouched(diagram)
                && FinflowSampleMoneyFlowCatalog.isSample(diagram.getDocument())
                && FinflowSampleMoneyFlowCatalog.GENERATED_TITLES.contains(diagram.getTitle());
    }

    /**
     * Deletes generated diagrams outright. In other diagrams, stations that point at a removed
     * portfolio lose that portfolio id but keep their id, label, area, symbol and description.
     * Diagrams without such stations are left alone.
     */
    private void removeOrDetachSampleDiagrams(List<MoneyFlowDiagram> diagrams,
                                              List<Portfolio> portfolios) {
        // The ids come from the portfolios loaded before the deletion; portfolios without an id
        // are skipped.
        Set<Long> removedIds = portfolios.stream()
                .map(Portfolio::getId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        for (MoneyFlowDiagram diagram : diagrams) {
            MoneyFlowDocument document = diagram.getDocument();
            if (isGeneratedSampleDiagram(diagram)) {
                moneyFlowDiagramRepository.delete(diagram);
                continue;
            }
            // A null document or a null station list cannot reference a portfolio, so the diagram
            // is kept unchanged.
            if (document == null || document.stations() == null
                    || document.stations().stream()
                    .noneMatch(station -> removedIds.contains(station.portfolioId()))) {
                continue;
            }
            // Example: with removed ids {5}, a station on portfolio 5 is rebuilt with a null
            // portfolio id, while a station on portfolio 7 is reused as it is.
            List<MoneyFlowDocument.Station> stations = document.stations().stream()
                    .map(station -> removedIds.contains(station.portfolioId())
                            ? new MoneyFlowDocument.Station(station.id(), null, station.label(),
                            station.area(), station.symbol(), station.description())
                            : station)
                    .toList();
            // The document is replaced by a new instance that keeps the schema version,
            // connections and exchange, and the diagram is then saved.
            diagram.setDocument(new MoneyFlowDocument(document.schemaVersion(), stations,
                    document.connections(), document.exchange()));
            moneyFlowDiagramRepository.save(diagram);
        }
    }

    /**
     * Loads all of the tenant's diagrams in pages of 100, sorted by id. No sample filter is
     * applied here; sampleDiagramMarkers, deleteFor and removeOrDetachSampleDiagrams filter the
     * result themselves.
     */
    private List<MoneyFlowDiagram> sampleDiagrams(Long tenantId) {
        Specification<MoneyFlowDiagram> owned = ownedDiagrams(tenantId);
        List<MoneyFlowDiagram> diagrams = new ArrayList<>();
        int page = 0;
        Slice<MoneyFlowDiagram> slice;
        do {
            slice = moneyFlowDiagramRepository.findAllBy(owned,
                    PageRequest.of(page++, 100, Sort.by("id")));
            diagrams.addAll(slice.getContent());
        } while (slice.hasNext());
        return diagrams;
    }

    /**
     * An empty search gives the base specification, and the tenant predicate is the only
     * restriction added to it.
     */
    private Specification<MoneyFlowDiagram> ownedDiagrams(Long tenantId) {
        return moneyFlowDiagramSpecifications.findByCriteria(new MoneyFlowDiagramSearch())
                .and((root, query, builder) -> builder.equal(root.get("tenantId"), tenantId));
    }

    /**
     * Example: CHF, CHF, EUR gives CHF_EUR, and CHF, USD gives empty. An empty list gives empty,
     * and so does a null currency, because CHF.equals(null) is false and a null currency fits
     * neither test.
     */
    private Optional<FinanceSampleDataTemplate> detectTemplate(List<Portfolio> portfolios) {
        if (portfolios.isEmpty()) {
            return Optional.empty();
        }
        boolean allChf = portfolios.stream()
                .allMatch(portfolio -> Currency.CHF.equals(portfolio.getCurrency()));
        if (allChf) {
            return Optional.of(FinanceSampleDataTemplate.CHF_ONLY);
        }
        boolean supportedCurrencyMix = portfolios.stream()
                .map(Portfolio::getCurrency)
                .allMatch(currency -> Currency.CHF.equals(currency) || Currency.EUR.equals(currency));
        boolean containsEur = portfolios.stream()
                .anyMatch(portfolio -> Currency.EUR.equals(portfolio.getCurrency()));
        return supportedCurrencyMix && containsEur
                ? Optional.of(FinanceSampleDataTemplate.CHF_EUR)
                : Optional.empty();
    }

    /**
     * Portfolios are returned with their personas fetched, because isFamilySet-dependent checks,
     * the empty-owner check and backfillPortfolioPeople read them.
     */
    private List<Portfolio> samplePortfolios(Long tenantId) {
        return sampleEntities(tenantId, portfolioRepository::findAllByTenantIdAndNameStartingWith,
                portfolioRepository, samplePortfolioSpecification());
    }

    /**
     * The search asks for each portfolio's personas to be fetched along with it.
     */
    private Specification<Portfolio> samplePortfolioSpecification() {
        PortfolioSearch search = new PortfolioSearch();
        search.setFetchPersonas(true);
        return new PortfolioSpecifications().findByCriteria(search);
    }

    private List<Projection> sampleProjections(Long tenantId) {
        return sampleEntities(tenantId, projectionRepository::findAllByTenantIdAndNameStartingWith,
                projectionRepository, new ProjectionSpecifications()
                        .findByCriteria(new ProjectionSearch()));
    }

    private List<Persona> samplePersonas(Long tenantId) {
        return sampleEntities(tenantId, personaRepository::findAllByTenantIdAndFirstNameStartingWith,
                personaRepository, new PersonaSpecifications().findByCriteria(new PersonaSearch()));
    }

    private List<FinancialPlan> sampleFinancialPlans(Long tenantId) {
        return sampleEntities(tenantId, financialPlanRepository::findAllByTenantIdAndNameStartingWith,
                financialPlanRepository, new FinancialPlanSpecifications()
                        .findByCriteria(new FinancialPlanSearch()));
    }

    private List<Scenario> sampleScenarios(Long tenantId) {
        return sampleEntities(tenantId, scenarioRepository::findAllByTenantIdAndNameStartingWith,
                scenarioRepository, new ScenarioSpecifications()
                        .findByCriteria(new ScenarioSearch()));
    }

    private List<EmploymentIncome> sampleEmploymentIncomes(Long tenantId) {
        return sampleEntities(tenantId, employmentIncomeRepository::findAllByTenantIdAndDefinitionNameStartingWith,
                employmentIncomeRepository, new EmploymentIncomeSpecifications()
                        .findByCriteria(new EmploymentIncomeSearch()));
    }

    /**
     * Financial goals have no name finder, so the lambda returns an empty list and goals are found
     * only through the marker.
     */
    private List<FinancialGoal> sampleFinancialGoals(Long tenantId) {
        return sampleEntities(tenantId, (ownerId, prefix) -> List.of(), financialGoalRepository,
                new FinancialGoalSpecifications().findByCriteria(new FinancialGoalSearch()));
    }

    private List<RecurringStream> sampleRecurringStreams(Long tenantId) {
        return sampleEntities(tenantId, recurringStreamRepository::findAllByTenantIdAndDefinitionNameStartingWith,
                recurringStreamRepository, new RecurringStreamSpecifications()
                        .findByCriteria(new RecurringStreamSearch()));
    }

    /**
     * Stops at the first hit: the marker exists query runs first, then one prefix exists query per
     * sample prefix.
     */
    private boolean hasSamplePortfolios(Long tenantId) {
        return portfolioRepository.exists(FinanceSampleDataMarker.owned(tenantId))
                || SAMPLE_PREFIXES.stream().anyMatch(prefix ->
                portfolioRepository.existsByTenantIdAndNameStartingWith(tenantId, prefix));
    }

    /**
     * Merges the prefix finders and the marker query into one list without duplicates. Persisted
     * entities are deduplicated by id, and entities without an id by identity. Finder results come
     * first in prefix order, then marked entities in id order, read in pages of 100. The returned
     * list is unmodifiable.
     */
    private static <T extends BaseEntityAuditSecurity<?>> List<T> sampleEntities(Long tenantId,
                                                                                 BiFunction<Long, String, List<T>> finder,
                                                                                 BaseRepository<T> repository,
                                                                                 Specification<T> search) {
        List<T> result = new ArrayList<>();
        Set<Long> ids = new HashSet<>();
        Set<T> transientEntities = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String prefix : SAMPLE_PREFIXES) {
            for (T entity : finder.apply(tenantId, prefix)) {
                // The ternary picks the set to add to, and add returns false for an entity already
                // seen. An entity found under two prefixes, or by both a prefix and the marker,
                // therefore appears once.
                if (entity.getId() != null ? ids.add(entity.getId()) : transientEntities.add(entity)) {
                    result.add(entity);
                }
            }
        }
        // The marker query is combined with the caller's specification, so its restrictions and
        // fetches apply to the marked results. The finder results do not pass through it.
        int page = 0;
        Slice<T> marked;
        do {
            marked = repository.findAllBy(search.and(FinanceSampleDataMarker.owned(tenantId)),
                    PageRequest.of(page++, 100, Sort.by("id")));
            for (T entity : marked.getContent()) {
                if (entity.getId() != null ? ids.add(entity.getId()) : transientEntities.add(entity)) {
                    result.add(entity);
                }
            }
        } while (marked.hasNext());
        return List.copyOf(result);
    }

    /**
     * Every sample portfolio gets the same fixed description and the default tax classification of
     * its type. The fee rate is an annual fraction passed by the caller: 0.0025 or 0.0040 for the
     * depots and pillar 3a, zero otherwise.
     */
    private Portfolio createPortfolio(Long tenantId, User user, String name, PortfolioType type,
                                      Currency currency, BigDecimal annualFeeRate) {
        Portfolio portfolio = audit(new Portfolio(), tenantId, user);
        portfolio.setName(name);
        portfolio.setDescription("Familie Keller: fiktive monatliche Beispielhistorie, keine vollständige Haushaltsbuchhaltung.");
        portfolio.setType(type);
        portfolio.setTaxClassification(type.getDefaultTaxClassification());
        portfolio.setCurrency(currency);
        portfolio.setAnnualFeeRate(annualFeeRate);
        return FinanceSampleDataMarker.mark(portfolioRepository.save(portfolio));
    }

    /**
     * Builds the retired case: two personas born 68 and 66 years back, a shared cash account, and
     * a depot owned by the second persona. Then come their plan, a projection with two members,
     * four pension incomes and the retired expense set. The two personas are returned for the
     * grandparents' budget.
     */
    private List<Persona> createRetirementCase(Long tenantId, User user, Scenario scenario,
                                               FinanceSampleDataTemplate template, LocalDate today) {
        Persona peter = createPersona(tenantId, user, "Peter Keller",
                today.minusYears(68), Gender.MALE, CivilStatus.MARRIED);
        Persona claudia = createPersona(tenantId, user, "Claudia Keller",
                today.minusYears(66), Gender.FEMALE, CivilStatus.MARRIED);
        Portfolio cash = createPortfolio(tenantId, user, RETIREMENT_ACCOUNT,
                PortfolioType.CASH_ACCOUNT, Currency.CHF, BigDecimal.ZERO);
        Portfolio depot = createPortfolio(tenantId, user, RETIREMENT_DEPOT,
                PortfolioType.FREE_ASSETS, template.getDepotCurrency(), new BigDecimal("0.0025"));
        cash.setPersonas(Set.of(peter, claudia));
        depot.setPersonas(Set.of(claudia));
        createAllocation(tenantId, user, cash, AssetClass.CASH, "100.00");
        createAllocation(tenantId, user, depot, AssetClass.EQUITIES, "60.00");
        createAllocation(tenantId, user, depot, AssetClass.FIXED_INCOME, "40.00");
        // The histories close at the fixed retirement values instead of the catalog's current
        // values, and createHistory passes the retirement flag because the names match.
        PortfolioSnapshot cashSnapshot = createHistory(tenantId, user, cash,
                FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT, template, today,
                RETIREMENT_CASH_VALUE);
        PortfolioSnapshot depotSnapshot = createHistory(tenantId, user, depot,
                FinflowSamplePortfolioCatalog.PortfolioKey.DEPOT, template, today,
                RETIREMENT_DEPOT_VALUE);
        String description = "Peter (68) und Claudia (66) Keller: 5’200 CHF fiktive "
                + "AHV-/PK-Renten, 5’800 CHF Monatsbedarf, 600 CHF Vermögensverbrauch. "
                + "Verrentetes PK-Kapital ist kein zusätzliches Vermögen. Monatsdurchschnitte, "
                + "keine Rentenauskunft.";
        FinancialPlan plan = createFinancialPlan(tenantId, user, "Peter und Claudia Keller",
                description);
        // With the birth date 66 years back, the target year is the current year plus 29.
        int targetYear = claudia.getBirthDate().getYear() + 95;
        Projection projection = createProjection(tenantId, user, scenario, List.of(peter, claudia),
                today, targetYear, plan, "Peter und Claudia Keller", description);
        ProjectionPortfolio cashMember = createMember(tenantId, user, projection, peter, cash,
                cashSnapshot, RETIREMENT_CASH_VALUE, 10, 10);
        projection.setPrimaryCashMember(cashMember);
        createMember(tenantId, user, projection, claudia, depot, depotSnapshot,
                RETIREMENT_DEPOT_VALUE, 20, 20);
        // Sets a minimum cash buffer of 24000 on the withdrawal parameters; the following save
        // stores it together with the primary cash member.
        projection.getWithdrawalParameters().setMinimumCashBuffer(new BigDecimal("24000.00"));
        projectionRepository.save(projection);
        // State pensions are inflation-linked, while the two pension-fund annuities are not. All
        // four pay into the cash member from retirement.
        createRetirementIncome(tenantId, user, projection, peter, cashMember,
                "AHV Peter Keller", FinavitaFamilyCatalog.PETER_AHV.toPlainString(),
                StreamCategory.AHV_RENT, true);
        createRetirementIncome(tenantId, user, projection, claudia, cashMember,
                "AHV Claudia Keller", FinavitaFamilyCatalog.CLAUDIA_AHV.toPlainString(),
                StreamCategory.AHV_RENT, true);
        createRetirementIncome(tenantId, user, projection, peter, cashMember,
                "PK-Rente Peter Keller", FinavitaFamilyCatalog.PETER_PENSION.toPlainString(),
                StreamCategory.BVG_RENT, false);
        createRetirementIncome(tenantId, user, projection, claudia, cashMember,
                "PK-Rente Claudia Keller", FinavitaFamilyCatalog.CLAUDIA_PENSION.toPlainString(),
                StreamCategory.BVG_RENT, false);
        createHouseholdExpenses(tenantId, user, projection, cashMember, true, today, targetYear);
        return List.of(peter, claudia);
    }

    /**
     * Creates one expense stream per catalog entry, from either the household set or the retired
     * set. Each stream is paid from the cash member from the start date to 31 December of the
     * target year, with no persona attached.
     */
    private void createHouseholdExpenses(Long tenantId, User user, Projection projection,
                                         ProjectionPortfolio cash, boolean grandparents,
                                         LocalDate start, int targetYear) {
        for (FinavitaFamilyCatalog.Expense expense : grandparents
                ? FinavitaFamilyCatalog.grandparentsExpenses()
                : FinavitaFamilyCatalog.familyExpenses()) {
            RecurringStream stream = createRecurringExpense(tenantId, user, projection, null,
                    cash, expense.name(), expense.monthlyAmount().toPlainString(), true,
                    start, targetYear);
            // Only the household's children entry is cut short: its end date becomes the day
            // before the tenth anniversary of the start, and the stream is saved again. Example: a
            // start on the 15th of a month ends on the 14th of that month ten years later.
            if (!grandparents && expense.key().equals("children")) {
                stream.getTiming().setEndDate(start.plusYears(10).minusDays(1));
                recurringStreamRepository.save(stream);
            }
        }
    }

    /**
     * The income starts on the owner's retirement trigger and ends on 31 December of the
     * projection's target year, so the target year must already be set. It stays active after
     * retirement and is net income; only inflation linking varies by caller.
     */
    private void createRetirementIncome(Long tenantId, User user, Projection projection,
                                        Persona persona, ProjectionPortfolio cashMember, String name,
                                        String amount, StreamCategory category, boolean inflationLinked) {
        RecurringStream stream = audit(new RecurringStream(), tenantId, user);
        stream.getDefinition().setName(name);
        stream.getDefinition().setAmount(new BigDecimal(amount));
        stream.getDefinition().setCurrency(Currency.CHF);
        stream.getDefinition().setProjection(projection);
        stream.getDefinition().setPersona(persona);
        stream.getDefinition().setTargetProjectionPortfolio(cashMember);
        stream.getTiming().setStartTriggerType(TimingTriggerType.RETIREMENT);
        stream.getTiming().setEndTriggerType(TimingTriggerType.DATE);
        stream.getTiming().setEndDate(LocalDate.of(projection.getTargetYear(), 12, 31));
        stream.getTiming().setActiveAfterRetirement(true);
        stream.getEscalation().setInflationLinked(inflationLinked);
        stream.setType(RecurringStreamType.INCOME);
        stream.setCategory(category);
        stream.setNetIncome(true);
        FinanceSampleDataMarker.mark(recurringStreamRepository.save(stream));
    }

    /**
     * Uses the catalog's current value for the key as the closing value.
     */
    private PortfolioSnapshot createHistory(Long tenantId, User user, Portfolio portfolio,
                                            FinflowSamplePortfolioCatalog.PortfolioKey key,
                                            FinanceSampleDataTemplate template, LocalDate today) {
        return createHistory(tenantId, user, portfolio, key, template, today,
                FinflowSamplePortfolioCatalog.values(key).currentValue());
    }

    private PortfolioSnapshot createHistory(Long tenantId, User user, Portfolio portfolio,
                                            FinflowSamplePortfolioCatalog.PortfolioKey key,
                                            FinanceSampleDataTemplate template, LocalDate today,
                                            BigDecimal closingValue) {
        // Always uses the family variant of the history; the retirement flag comes from the
        // portfolio's name.
        FinflowSampleHistoryCatalog.History history = FinflowSampleHistoryCatalog.createFamily(key,
                template, today, closingValue, isRetirementPortfolio(portfolio));
        // Movements are saved first as marked transactions of the portfolio, then valuations as
        // marked snapshots, in catalog order.
        for (FinflowSampleHistoryCatalog.Movement movement : history.movements()) {
            PortfolioTransaction transaction = audit(new PortfolioTransaction(), tenantId, user);
            transaction.setPortfolio(portfolio);
            transaction.setTransactionDate(movement.date());
            transaction.setAmount(movement.amount());
            transaction.setType(movement.type());
            FinanceSampleDataMarker.mark(transactionRepository.save(transaction));
        }
        // The last valuation in the loop gives the returned snapshot. An empty valuation list
        // leaves it null, and requireNonNull then throws a NullPointerException.
        PortfolioSnapshot latest = null;
        for (FinflowSampleHistoryCatalog.Valuation valuation : history.valuations()) {
            latest = createSnapshot(tenantId, user, portfolio, valuation.date(), valuation.amount());
        }
        return Objects.requireNonNull(latest);
    }

    /**
     * Returns the transactions of untouched sample portfolios whose 36 valuations and whole
     * movement set still match the regenerated sample history.
     */
    private List<PortfolioTransaction> generatedTransactions(Long tenantId, List<Portfolio> portfolios) {
        // Without portfolios there are no ids to search for.
        if (portfolios.isEmpty()) {
            return List.of();
        }
        List<Long> ids = portfolios.stream().map(Portfolio::getId).toList();
        PortfolioTransactionSearch transactionSearch = new PortfolioTransactionSearch();
        transactionSearch.setPortfolioIds(ids);
        Specification<PortfolioTransaction> transactions =
                new PortfolioTransactionSpecifications().findByCriteria(transactionSearch)
                        .and((root, query, builder) -> builder.equal(
                                root.get(BaseEntityAuditSecurity_.tenantId), tenantId));
        // At most 400 transactions are read, in one page sorted by id; the tenant predicate is
        // added next to the portfolio ids.
        Slice<PortfolioTransaction> rows = transactionRepository.findAllBy(transactions,
                PageRequest.of(0, 400, Sort.by("id")));
        // No transactions, or more than fit on the page, means no transaction is reported as
        // generated for any portfolio.
        if (rows.isEmpty() || rows.hasNext()) {
            return List.of();
        }
        PortfolioSnapshotSearch snapshotSearch = new PortfolioSnapshotSearch();
        snapshotSearch.setPortfolioIds(ids);
        Specification<PortfolioSnapshot> snapshots =
                new PortfolioSnapshotSpecifications().findByCriteria(snapshotSearch)
                        .and((root, query, builder) -> builder.equal(
                                root.get(BaseEntityAuditSecurity_.tenantId), tenantId));
        // Snapshots are read in one page sorted by date, and more than 217 means none is reported
        // as generated. The date order carries over into each portfolio's group below, which the
        // access at index 35 relies on.
        Slice<PortfolioSnapshot> values = snapshotRepository.findAllBy(snapshots,
                PageRequest.of(0, 217, Sort.by("snapshotDate")));
        if (values.hasNext()) {
            return List.of();
        }
        // groupingBy keeps the encounter order inside each group, so each portfolio's transactions
        // stay in id order and its snapshots in date order.
        Map<Long, List<PortfolioTransaction>> transactionsByPortfolio = rows.getContent().stream()
                .collect(Collectors.groupingBy(row -> row.getPortfolio().getId()));
        Map<Long, List<PortfolioSnapshot>> snapshotsByPortfolio = values.getContent().stream()
                .collect(Collectors.groupingBy(row -> row.getPortfolio().getId()));
        List<PortfolioTransaction> generated = new ArrayList<>();
        for (Portfolio portfolio : portfolios) {
            Optional<FinflowSamplePortfolioCatalog.PortfolioKey> key = portfolioKey(portfolio);
            List<PortfolioTransaction> portfolioTransactions = transactionsByPortfolio
                    .getOrDefault(portfolio.getId(), List.of());
            List<PortfolioSnapshot> portfolioValues = snapshotsByPortfolio
                    .getOrDefault(portfolio.getId(), List.of());
            // A portfolio is skipped unless all of these hold: its name maps to a catalog key, it
            // has transactions, it has exactly 36 snapshots, and no transaction or snapshot has
            // changed since it was saved.
            if (key.isEmpty() || portfolioTransactions.isEmpty() || portfolioValues.size() != 36
                    || portfolioTransactions.stream().anyMatch(row -> !untouched(row))
                    || portfolioValues.stream().anyMatch(row -> !untouched(row))) {
                continue;
            }
            // The date of the last of the 36 date-ordered snapshots is used as the reference date
            // when the expected history is regenerated.
            LocalDate date = portfolioValues.get(35).getSnapshotDate();
            // Non-cash portfolios take the template from their own currency, with EUR meaning
            // CHF_EUR. Cash accounts are created in CHF, so their template is inferred from all
            // given portfolios, falling back to CHF_ONLY when the mix fits no template.
            FinanceSampleDataTemplate template = Currency.EUR.equals(portfolio.getCurrency())
                    ? FinanceSampleDataTemplate.CHF_EUR
                    : FinanceSampleDataTemplate.CHF_ONLY;
            if (key.get() == FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT) {
                template = detectTemplate(portfolios).orElse(FinanceSampleDataTemplate.CHF_ONLY);
            }
            // Family-set portfolios are compared with the family history using their retirement
            // flag, and other portfolios with the plain history. Both use the closing value that
            // sampleClosingValue picks by name.
            FinflowSampleHistoryCatalog.History expected = isFamilySet(List.of(portfolio))
                    ? FinflowSampleHistoryCatalog.createFamily(key.get(), template, date,
                    sampleClosingValue(portfolio, key.get()), isRetirementPortfolio(portfolio))
                    : FinflowSampleHistoryCatalog.create(key.get(), template, date,
                    sampleClosingValue(portfolio, key.get()));
            // Only the date and amount of each stored snapshot are compared; the third Valuation
            // component is filled with zero and never checked.
            List<FinflowSampleHistoryCatalog.Valuation> actualValues = portfolioValues.stream()
                    .map(row -> new FinflowSampleHistoryCatalog.Valuation(row.getSnapshotDate(),
                            row.getAmount(), BigDecimal.ZERO))
                    .toList();
            // Amounts are compared with compareTo, so 100.0 and 100.00 count as equal, while dates
            // must match exactly at all 36 positions.
            boolean matchingValues = IntStream.range(0, 36).allMatch(index ->
                    actualValues.get(index).date().equals(expected.valuations().get(index).date())
                            && actualValues.get(index).amount()
                            .compareTo(expected.valuations().get(index).amount()) == 0);
            // Both movement lists are sorted by date, then type, then amount, so the comparison
            // ignores the order in which transactions were saved or read.
            Comparator<FinflowSampleHistoryCatalog.Movement> order =
                    Comparator.comparing(FinflowSampleHistoryCatalog.Movement::date)
                            .thenComparing(FinflowSampleHistoryCatalog.Movement::type)
                            .thenComparing(FinflowSampleHistoryCatalog.Movement::amount);
            List<FinflowSampleHistoryCatalog.Movement> actual = portfolioTransactions.stream()
                    .map(row -> new FinflowSampleHistoryCatalog.Movement(row.getTransactionDate(),
                            row.getAmount(), row.getType()))
                    .sorted(order)
                    .toList();
            // Only a full match adds the portfolio's transactions. A single extra, missing or
            // changed movement keeps all of them out.
            if (matchingValues && actual.equals(expected.movements().stream().sorted(order).toList())) {
                generated.addAll(portfolioTransactions);
            }
        }
        return generated;
    }

    /**
     * A marked entity counts as unchanged at version 1, and an unmarked one at version 0. Any
     * update that raises the version makes it count as changed.
     */
    private boolean untouched(BaseEntityAuditSecurity<?> entity) {
        return entity.getVersion() == (FinanceSampleDataMarker.isMarked(entity) ? 1 : 0);
    }

    /**
     * Builds name-to-key maps for no prefix and for each sample prefix, and returns the key of the
     * first exact name match. Example: the retirement depot name, with or without a prefix, maps
     * to DEPOT. Any name outside these maps gives empty.
     */
    private Optional<FinflowSamplePortfolioCatalog.PortfolioKey> portfolioKey(Portfolio portfolio) {
        return Stream.concat(Stream.of(""), SAMPLE_PREFIXES.stream())
                .flatMap(prefix -> Map.of(
                        prefix + "Privatkonto", FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT,
                        prefix + "Depot", FinflowSamplePortfolioCatalog.PortfolioKey.DEPOT,
                        prefix + "Saeule 3a", FinflowSamplePortfolioCatalog.PortfolioKey.PILLAR_3A,
                        prefix + "Pensionskasse", FinflowSamplePortfolioCatalog.PortfolioKey.PENSION_FUND,
                        prefix + RETIREMENT_ACCOUNT, FinflowSamplePortfolioCatalog.PortfolioKey.CASH_ACCOUNT,
                        prefix + RETIREMENT_DEPOT, FinflowSamplePortfolioCatalog.PortfolioKey.DEPOT).entrySet().stream())
                .filter(entry -> entry.getKey().equals(portfolio.getName()))
                .map(Map.Entry::getValue)
                .findFirst();
    }

    /**
     * Selects the retirement variant of the family history and, through sampleClosingValue, the
     * fixed closing values.
     */
    private boolean isRetirementPortfolio(Portfolio portfolio) {
        return hasSampleName(portfolio.getName(), RETIREMENT_ACCOUNT)
                || hasSampleName(portfolio.getName(), RETIREMENT_DEPOT);
    }

    /**
     * Retirement portfolios close at their fixed values, and every other key uses the catalog's
     * current value. These are the same values that createFor and createRetirementCase passed when
     * they created the histories.
     */
    private BigDecimal sampleClosingValue(Portfolio portfolio,
                                          FinflowSamplePortfolioCatalog.PortfolioKey key) {
        if (hasSampleName(portfolio.getName(), RETIREMENT_ACCOUNT)) {
            return RETIREMENT_CASH_VALUE;
        }
        if (hasSampleName(portfolio.getName(), RETIREMENT_DEPOT)) {
            return RETIREMENT_DEPOT_VALUE;
        }
        return FinflowSamplePortfolioCatalog.values(key).currentValue();
    }

    /**
     * The percentage arrives as a decimal string such as "70.00" and is stored as a BigDecimal on
     * a marked entry.
     */
    private void createAllocation(Long tenantId, User user, Portfolio portfolio,
                                  AssetClass assetClass, String percentage) {
        AssetAllocationEntry allocation = audit(new AssetAllocationEntry(), tenantId, user);
        allocation.setPortfolio(portfolio);
        allocation.setAssetClass(assetClass);
        allocation.setPercentage(new BigDecimal(percentage));
        FinanceSampleDataMarker.mark(allocationRepository.save(allocation));
    }

    /**
     * Saved and marked; createHistory returns the last of these for each portfolio.
     */
    private PortfolioSnapshot createSnapshot(Long tenantId, User user, Portfolio portfolio,
                                             LocalDate date, BigDecimal amount) {
        PortfolioSnapshot snapshot = audit(new PortfolioSnapshot(), tenantId, user);
        snapshot.setPortfolio(portfolio);
        snapshot.setSnapshotDate(date);
        snapshot.setAmount(amount);
        return FinanceSampleDataMarker.mark(snapshotRepository.save(snapshot));
    }

    /**
     * The full sample name is stored as the first name, which is the field hasSampleName and the
     * finders match against. Every sample persona gets retirement age 65 and the catalog's tax
     * data.
     */
    private Persona createPersona(Long tenantId, User user, String name, LocalDate birthDate,
                                  Gender gender, CivilStatus civilStatus) {
        Persona persona = audit(new Persona(), tenantId, user);
        persona.setFirstName(name);
        persona.setBirthDate(birthDate);
        persona.setGender(gender);
        persona.setCivilStatus(civilStatus);
        persona.setTargetRetirementAge(65);
        persona.setTaxData(FinavitaFamilyCatalog.createTaxData());
        return FinanceSampleDataMarker.mark(personaRepository.save(persona));
    }

    /**
     * All four conditions must hold: the persona belongs to this tenant, it is marked, it has one
     * of the catalog family names with or without a prefix, and its tax data is still the
     * catalog's original incomplete state.
     */
    private boolean needsSampleTaxCompletion(Long tenantId, Persona person) {
        return tenantId.equals(person.getTenantId())
                && FinanceSampleDataMarker.isMarked(person)
                && FinavitaFamilyCatalog.PERSON_NAMES.stream()
                .anyMatch(name -> hasSampleName(person.getFirstName(), name))
                && FinavitaFamilyCatalog.isOriginalIncompleteTaxData(person.getTaxData());
    }

    /**
     * Completes the tax data of marked Keller personas that are still at the original
     * incomplete state and marks the simulations of the projections using them as stale.
     */
    private boolean completeSampleTaxData(Long tenantId, List<Persona> people) {
        List<Long> changedPeople = new ArrayList<>();
        for (Persona person : people) {
            // Sets the municipality tax multiplier from the catalog and the postal code, then
            // saves. The collected ids are used to find the affected projections.
            if (needsSampleTaxCompletion(tenantId, person)) {
                person.getTaxData().setTaxMultiplierMunicipality(FinavitaFamilyCatalog.TAX_MULTIPLIER);
                person.getTaxData().setZipCode("8000");
                personaRepository.save(person);
                changedPeople.add(person.getId());
            }
        }
        // When no persona was completed, no projection is touched and false is returned.
        if (changedPeople.isEmpty()) {
            return false;
        }
        // Finds the tenant's projections that reference any of the changed personas.
        ProjectionSearch search = new ProjectionSearch();
        search.setReferencedPersonaIds(changedPeople);
        Specification<Projection> affected = new ProjectionSpecifications()
                .findByCriteria(search)
                .and((root, query, cb) -> cb.equal(root.get(BaseEntityAuditSecurity_.tenantId), tenantId));
        // One timestamp is taken for all affected projections, so they share the same stale time.
        LocalDateTime changedAt = LocalDateTime.now(clock);
        int page = 0;
        Slice<Projection> plans;
        do {
            // Reads pages of 100 sorted by id; each projection is marked stale for the personas
            // area and saved.
            plans = projectionRepository.findAllBy(affected, PageRequest.of(page++, 100, Sort.by("id")));
            for (Projection plan : plans.getContent()) {
                plan.markSimulationStale(ProjectionSimulationChangeArea.PERSONAS, changedAt);
                projectionRepository.save(plan);
            }
        } while (plans.hasNext());
        return true;
    }

    /**
     * True when at least one catalog scenario name has no matching stored scenario, with or
     * without a prefix. An empty catalog gives false.
     */
    private boolean hasMissingSampleScenarios(List<Scenario> scenarios) {
        return FinflowSampleScenarioCatalog.scenarios().stream()
                .anyMatch(sample -> scenarios.stream()
                        .noneMatch(scenario -> hasSampleName(scenario.getName(), sample.name())));
    }

    /**
     * Creates the catalog scenarios that are missing and returns all catalog scenarios in
     * catalog order; existing scenarios are reused unchanged.
     */
    private List<Scenario> ensureSampleScenarios(Long tenantId, User user, List<Scenario> existing) {
        List<Scenario> result = new ArrayList<>();
        for (FinflowSampleScenarioCatalog.ScenarioSample sample : FinflowSampleScenarioCatalog.scenarios()) {
            // Reuses the first existing scenario whose name matches the sample name, with or
            // without a prefix; a duplicate under another prefix is ignored.
            Scenario scenario = existing.stream()
                    .filter(row -> hasSampleName(row.getName(), sample.name()))
                    .findFirst()
                    .orElse(null);
            // A missing scenario is created in CHF with the catalog's inflation, cash and debit
            // rates, then marked.
            if (scenario == null) {
                scenario = audit(new Scenario(), tenantId, user);
                scenario.setName(sample.name());
                scenario.setDescription(sample.description());
                scenario.setCategory(sample.category());
                scenario.setCurrency(Currency.CHF);
                scenario.setGlobalInflationRate(sample.inflation());
                scenario.setCashInterestRate(sample.cashInterest());
                scenario.setDebitInterestRate(sample.debitInterest());
                scenario = FinanceSampleDataMarker.mark(scenarioRepository.save(scenario));
                // Each catalog asset assumption becomes one parameter of the new scenario; reused
                // scenarios get no parameters added.
                for (FinflowSampleScenarioCatalog.AssetAssumption asset : sample.assets()) {
                    createScenarioParameter(tenantId, user, scenario, asset.assetClass(),
                            asset.expectedReturn().toPlainString(),
                            asset.volatility().toPlainString());
                }
            }
            // Reused and new scenarios are collected in catalog order, which is why createFor can
            // take the first element as its scenario.
            result.add(scenario);
        }
        return result;
    }

    /** Matches a sample name either without a prefix or with one of the sample prefixes. */
    static boolean hasSampleName(String actual, String suffix) {
        // Example: suffix "Depot" matches "Depot" and each prefix followed by "Depot", but not the
        // retirement depot name, because only whole names are compared. A null actual never
        // matches.
        return suffix.equals(actual) || SAMPLE_PREFIXES.stream()
                .anyMatch(prefix -> (prefix + suffix).equals(actual));
    }

    /**
     * Return and volatility arrive as plain decimal strings from the catalog; dividend yield is
     * always zero for sample parameters.
     */
    private void createScenarioParameter(Long tenantId, User user, Scenario scenario,
                                         AssetClass assetClass, String expectedReturn, String volatility) {
        ScenarioAssetParameter parameter = audit(new ScenarioAssetParameter(), tenantId, user);
        parameter.setScenario(scenario);
        parameter.setAssetClass(assetClass);
        parameter.setExpectedReturn(new BigDecimal(expectedReturn));
        parameter.setVolatility(new BigDecimal(volatility));
        parameter.setDividendYield(BigDecimal.ZERO);
        FinanceSampleDataMarker.mark(parameterRepository.save(parameter));
    }

    /**
     * Every sample projection is a baseline retirement projection in CHF with inflation-adjusted
     * output and life expectancy 95. The given personas are added to its involved personas before
     * the save.
     */
    private Projection createProjection(Long tenantId, User user, Scenario scenario,
                                        List<Persona> personas, LocalDate simulationStart,
                                        int targetYear, FinancialPlan plan, String name, String description) {
        Projection projection = audit(new Projection(), tenantId, user);
        projection.setName(name);
        projection.setDescription(description);
        projection.setFinancialPlan(plan);
        projection.setBaseline(true);
        projection.setScenario(scenario);
        projection.setType(ProjectionType.RETIREMENT);
        projection.setSimulationStart(simulationStart);
        projection.setTargetYear(targetYear);
        projection.setLifeExpectancy(95);
        projection.setBaseCurrency(Currency.CHF);
        projection.setInflationAdjustedOutput(true);
        projection.getInvolvedPersonas().addAll(personas);
        return FinanceSampleDataMarker.mark(projectionRepository.save(projection));
    }

    /**
     * A plan with only a name and description, marked after saving.
     */
    private FinancialPlan createFinancialPlan(Long tenantId, User user, String name, String description) {
        FinancialPlan plan = audit(new FinancialPlan(), tenantId, user);
        plan.setName(name);
        plan.setDescription(description);
        return FinanceSampleDataMarker.mark(financialPlanRepository.save(plan));
    }

    /**
     * Both the calculated start value and the manual override take the given value, so the
     * member's start figure matches the history's closing value passed by the caller.
     */
    private ProjectionPortfolio createMember(Long tenantId, User user, Projection projection,
                                             Persona persona, Portfolio portfolio, PortfolioSnapshot snapshot, BigDecimal value,
                                             int withdrawalPriority, int investmentPriority) {
        ProjectionPortfolio member = audit(new ProjectionPortfolio(), tenantId, user);
        member.setProjection(projection);
        member.setPortfolio(portfolio);
        member.setPersona(persona);
        member.setReferenceSnapshot(snapshot);
        member.setCalculatedStartValue(value);
        member.setManualOverrideValue(value);
        member.setWithdrawalPriority(withdrawalPriority);
        member.setInvestmentPriority(investmentPriority);
        // Pillar 3a and pension-fund members get withdrawal and liquidation age 65 and liquidate
        // into the projection's primary cash member. If no primary cash member is set yet, that
        // target is null.
        if (portfolio.getType() == PortfolioType.PENSION_3A
                || portfolio.getType() == PortfolioType.PENSION_FUND) {
            member.getLiquidationParameters().setEarliestWithdrawalAge(65);
            member.getLiquidationParameters().setPlannedLiquidationAge(65);
            member.setLiquidationTargetMember(projection.getPrimaryCashMember());
        }
        return FinanceSampleDataMarker.mark(memberRepository.save(member));
    }

    /**
     * The salary pays into the projection's primary cash member from the given date until
     * retirement and stops afterwards; it is inflation-linked and net. The primary cash member
     * must be set beforehand.
     */
    private EmploymentIncome createEmploymentIncome(Long tenantId, User user, Projection projection,
                                                    Persona persona, String name,
                                                    String monthlyAmount, LocalDate simulationStart) {
        EmploymentIncome income = audit(new EmploymentIncome(), tenantId, user);
        income.getDefinition().setName(name);
        income.getDefinition().setAmount(new BigDecimal(monthlyAmount));
        income.getDefinition().setCurrency(Currency.CHF);
        income.getDefinition().setProjection(projection);
        income.getDefinition().setPersona(persona);
        income.getDefinition().setTargetProjectionPortfolio(projection.getPrimaryCashMember());
        income.getTiming().setStartTriggerType(TimingTriggerType.DATE);
        income.getTiming().setStartDate(simulationStart);
        income.getTiming().setEndTriggerType(TimingTriggerType.RETIREMENT);
        income.getTiming().setActiveAfterRetirement(false);
        income.getEscalation().setInflationLinked(true);
        income.setNetIncome(true);
        income.setCategory(StreamCategory.EMPLOYMENT_INCOME);
        return FinanceSampleDataMarker.mark(employmentIncomeRepository.save(income));
    }

    /**
     * An expense stream from the start date to 31 December of the target year that stays active
     * after retirement and is inflation-linked. The fixedCommitment flag is stored as the
     * household-expense flag.
     */
    private RecurringStream createRecurringExpense(Long tenantId, User user, Projection projection,
                                                   Persona persona, ProjectionPortfolio target, String name,
                                                   String monthlyAmount, boolean fixedCommitment,
                                                   LocalDate simulationStart, int targetYear) {
        RecurringStream stream = audit(new RecurringStream(), tenantId, user);
        stream.getDefinition().setName(name);
        stream.getDefinition().setAmount(new BigDecimal(monthlyAmount));
        stream.getDefinition().setCurrency(Currency.CHF);
        stream.getDefinition().setProjection(projection);
        stream.getDefinition().setPersona(persona);
        stream.getDefinition().setTargetProjectionPortfolio(target);
        stream.getTiming().setStartTriggerType(TimingTriggerType.DATE);
        stream.getTiming().setStartDate(simulationStart);
        stream.getTiming().setEndTriggerType(TimingTriggerType.DATE);
        stream.getTiming().setEndDate(LocalDate.of(targetYear, 12, 31));
        stream.getTiming().setActiveAfterRetirement(true);
        stream.getEscalation().setInflationLinked(true);
        stream.setType(RecurringStreamType.EXPENSE);
        stream.setCategory(StreamCategory.OTHER);
        stream.setNetIncome(true);
        stream.setHouseholdExpense(fixedCommitment);
        return FinanceSampleDataMarker.mark(recurringStreamRepository.save(stream));
    }

    /**
     * Throws IllegalArgumentException for a null user, a user without a tenant, or a tenant
     * without an id, before any query runs.
     */
    private static Long tenantId(User user) {
        if (user == null || user.getTenant() == null || user.getTenant().getId() == null) {
            throw new IllegalArgumentException(
                    "A tenant-bound user is required to load Finflow sample data.");
        }
        return user.getTenant().getId();
    }

    /**
     * Loads the tenant with a pessimistic write lock held until the transaction ends. A tenant id
     * with no stored row fails with IllegalArgumentException.
     */
    private void lockTenant(Long tenantId) {
        if (entityManager.find(Tenant.class, tenantId, LockModeType.PESSIMISTIC_WRITE) == null) {
            throw new IllegalArgumentException(
                    "A persisted tenant is required to manage Finflow sample data.");
        }
    }

    /**
     * Sets the tenant and both audit users on a new entity and returns the same instance, so
     * creation and the first setter can be chained.
     */
    private static <T extends BaseEntityAuditSecurity<User>> T audit(T entity, Long tenantId, User user) {
        entity.setTenantId(tenantId);
        entity.setCreatedUser(user);
        entity.setModifiedUser(user);
        return entity;
    }

    /**
     * Outcome of loadFor and replaceFor; REFERENCED_BY_OWN_DATA comes only from replaceFor, when
     * its deletion step was refused.
     */
    public enum SampleDataResult {
        CREATED,
        ALREADY_EXISTS,
        REFERENCED_BY_OWN_DATA
    }

    public record SampleDataState(boolean hasSampleData, boolean canLoad,
                                  Optional<FinanceSampleDataTemplate> loadedTemplate) {
        /**
         * loadedTemplate must be an Optional, empty when no template fits, and never null.
         */
        public SampleDataState {
            Objects.requireNonNull(loadedTemplate, "Loaded template must not be null");
        }

        /**
         * Complete means that sample data exists and a load call would add nothing.
         */
        public boolean isComplete() {
            return hasSampleData && !canLoad;
        }
    }

    /**
     * Outcome of deleteFor; on REFERENCED_BY_OWN_DATA the method returned before the diagram step.
     */
    public enum SampleDataDeleteResult {
        DELETED,
        NOTHING_TO_DELETE,
        REFERENCED_BY_OWN_DATA
    }
}
