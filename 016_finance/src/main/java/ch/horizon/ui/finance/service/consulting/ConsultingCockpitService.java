/*
 * Backs the consulting cockpit. It lists financial plans as queue rows with a check status, builds
 * a detailed case view for one plan, and carries out the cockpit's edits to a plan's projections
 * and the data linked to them. Queue reads go through checkedPage, which pairs plan overviews with
 * case checks fetched in one batch and then asks the action registry for each row's actions.
 * Detail reads and most writes end in toCockpitCase, which reloads the plan's projections, picks
 * the active one and builds a case backed by a snapshot. Most edits to an existing projection's
 * inputs mark it stale for the area they touched, but only once it has a simulation result.
 * Optional services that the shorter constructors leave null are checked by the require guards
 * before use.
 */
package ch.horizon.ui.finance.service.consulting;

import ch.horizon.core.model.Currency;
import ch.horizon.core.service.security.DemoAccess;
import ch.horizon.finance.domain.cashflow.EmploymentIncomeSearch;
import ch.horizon.finance.domain.cashflow.RecurringStreamSearch;
import ch.horizon.finance.domain.persona.PersonaSearch;
import ch.horizon.finance.domain.plan.FinancialGoalSearch;
import ch.horizon.finance.domain.plan.FinancialPlanSearch;
import ch.horizon.finance.domain.portfolio.PortfolioSearch;
import ch.horizon.finance.domain.projection.ProjectionSearch;
import ch.horizon.finance.domain.property.RealEstateSearch;
import ch.horizon.finance.domain.simulation.ScenarioAssetParameterSearch;
import ch.horizon.finance.domain.simulation.ScenarioSearch;
import ch.horizon.finance.dto.consulting.ConsultingCaseCheck;
import ch.horizon.finance.dto.consulting.ConsultingCaseOverview;
import ch.horizon.finance.dto.consulting.ConsultingCaseSnapshot;
import ch.horizon.finance.dto.consulting.ConsultingCaseStatus;
import ch.horizon.finance.dto.consulting.DataGap;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.ValidationDiagnostic;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.market.AssetClass;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialPlan;
import ch.horizon.finance.model.portfolio.Portfolio;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.projection.ProjectionSimulationChangeArea;
import ch.horizon.finance.model.projection.ProjectionTargetAllocation;
import ch.horizon.finance.model.projection.ProjectionType;
import ch.horizon.finance.model.projection.WithdrawalStrategyParameters;
import ch.horizon.finance.model.property.RealEstate;
import ch.horizon.finance.model.simulation.Scenario;
import ch.horizon.finance.model.simulation.ScenarioAssetParameter;
import ch.horizon.finance.model.simulation.ScenarioCategory;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.consulting.ConsultingCaseCheckService;
import ch.horizon.finance.service.consulting.ConsultingCaseService;
import ch.horizon.finance.service.persona.PersonaService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.plan.FinancialPlanService;
import ch.horizon.finance.service.portfolio.PortfolioService;
import ch.horizon.finance.service.projection.ProjectionCloneService;
import ch.horizon.finance.service.projection.ProjectionPortfolioService;
import ch.horizon.finance.service.projection.ProjectionRealEstateService;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.projection.ProjectionTargetAllocationService;
import ch.horizon.finance.service.property.RealEstateService;
import ch.horizon.finance.service.simulation.ScenarioAssetParameterService;
import ch.horizon.finance.service.simulation.ScenarioService;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;
import org.springframework.orm.ObjectOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service bean with no mutable state of its own. Every field is a collaborator set once in
 * the constructor, so all per-call data lives in locals and in the entities loaded for that call.
 */
@Service
public class ConsultingCockpitService {

   private final FinancialPlanService financialPlanService;
   private final ProjectionService projectionService;
   /**
    * Null when built through either constructor without a clone parameter. Only
    * createProposalProjection uses it, after requireProjectionCloneService has confirmed it is
    * present.
    */
   private final ProjectionCloneService projectionCloneService;
   private final ScenarioService scenarioService;
   private final ScenarioAssetParameterService scenarioAssetParameterService;
   private final PersonaService personaService;
   private final PortfolioService portfolioService;
   private final ProjectionPortfolioService projectionPortfolioService;
   /**
    * This field and the next two are null when the first, shortest constructor is used. Every
    * method that touches them calls requireRealEstateServices or requireTargetAllocationService
    * first, which turns that case into an IllegalStateException.
    */
   private final RealEstateService realEstateService;
   private final ProjectionRealEstateService projectionRealEstateService;
   private final ProjectionTargetAllocationService projectionTargetAllocationService;
   private final EmploymentIncomeService employmentIncomeService;
   private final RecurringStreamService recurringStreamService;
   private final FinancialGoalService financialGoalService;
   private final ConsultingCaseService consultingCaseService;
   /**
    * Consulted for both queue rows and detail cases. It always receives a finished draft case, so
    * the actions it returns can depend on status, counts and snapshot.
    */
   private final ConsultingActionRegistry actionRegistry;
   private final ConsultingCaseCheckService caseChecks;

   /**
    * Convenience constructor without the clone, real estate, projection real estate and target
    * allocation services. Those four fields end up null, so the proposal, real estate and target
    * allocation operations fail their guards instead of running.
    */
   public ConsultingCockpitService(
         FinancialPlanService financialPlanService,
         ProjectionService projectionService,
         ScenarioService scenarioService,
         ScenarioAssetParameterService scenarioAssetParameterService,
         PersonaService personaService,
         PortfolioService portfolioService,
         ProjectionPortfolioService projectionPortfolioService,
         EmploymentIncomeService employmentIncomeService,
         RecurringStreamService recurringStreamService,
         FinancialGoalService financialGoalService,
         ConsultingCaseService consultingCaseService,
         ConsultingActionRegistry actionRegistry,
          ConsultingCaseCheckService caseChecks
   ) {
      // Delegates to the full constructor with null in the four optional service positions,
      // keeping the order of the full parameter list.
      this(
            financialPlanService,
            projectionService,
            null,
            scenarioService,
            scenarioAssetParameterService,
            personaService,
            portfolioService,
            projectionPortfolioService,
            null,
            null,
            null,
            employmentIncomeService,
            recurringStreamService,
            financialGoalService,
            consultingCaseService,
            actionRegistry,
            caseChecks
      );
   }

   @Autowired
   public ConsultingCockpitService(
         FinancialPlanService financialPlanService,
         ProjectionService projectionService,
         ProjectionCloneService projectionCloneService,
         ScenarioService scenarioService,
         ScenarioAssetParameterService scenarioAssetParameterService,
         PersonaService personaService,
         PortfolioService portfolioService,
         ProjectionPortfolioService projectionPortfolioService,
         RealEstateService realEstateService,
         ProjectionRealEstateService projectionRealEstateService,
         ProjectionTargetAllocationService projectionTargetAllocationService,
         EmploymentIncomeService employmentIncomeService,
         RecurringStreamService recurringStreamService,
         FinancialGoalService financialGoalService,
         ConsultingCaseService consultingCaseService,
         ConsultingActionRegistry actionRegistry,
         ConsultingCaseCheckService caseChecks
   ) {
      // Plain field assignment with no null checks. Optional services may arrive as null from the
      // other constructors and are checked only at the point of use.
      this.financialPlanService = financialPlanService;
      this.projectionService = projectionService;
      this.projectionCloneService = projectionCloneService;
      this.scenarioService = scenarioService;
      this.scenarioAssetParameterService = scenarioAssetParameterService;
      this.personaService = personaService;
      this.portfolioService = portfolioService;
      this.projectionPortfolioService = projectionPortfolioService;
      this.realEstateService = realEstateService;
      this.projectionRealEstateService = projectionRealEstateService;
      this.projectionTargetAllocationService = projectionTargetAllocationService;
      this.employmentIncomeService = employmentIncomeService;
      this.recurringStreamService = recurringStreamService;
      this.financialGoalService = financialGoalService;
      this.consultingCaseService = consultingCaseService;
      this.actionRegistry = actionRegistry;
      this.caseChecks = caseChecks;
   }

   /**
    * Constructor that supplies real estate and target allocation services but no clone service, so
    * only createProposalProjection is unavailable on an instance built this way.
    */
   public ConsultingCockpitService(
         FinancialPlanService financialPlanService,
         ProjectionService projectionService,
         ScenarioService scenarioService,
         ScenarioAssetParameterService scenarioAssetParameterService,
         PersonaService personaService,
         PortfolioService portfolioService,
         ProjectionPortfolioService projectionPortfolioService,
         RealEstateService realEstateService,
         ProjectionRealEstateService projectionRealEstateService,
         ProjectionTargetAllocationService projectionTargetAllocationService,
         EmploymentIncomeService employmentIncomeService,
         RecurringStreamService recurringStreamService,
         FinancialGoalService financialGoalService,
         ConsultingCaseService consultingCaseService,
         ConsultingActionRegistry actionRegistry,
         ConsultingCaseCheckService caseChecks
   ) {
      // Passes null for the clone service only and keeps every other argument in its matching
      // position.
      this(
            financialPlanService,
            projectionService,
            null,
            scenarioService,
            scenarioAssetParameterService,
            personaService,
            portfolioService,
            projectionPortfolioService,
            realEstateService,
            projectionRealEstateService,
            projectionTargetAllocationService,
            employmentIncomeService,
            recurringStreamService,
            financialGoalService,
            consultingCaseService,
            actionRegistry,
            caseChecks
      );
   }

   /**
    * Read-only transaction because this path only queries plans, checks and projections.
    */
   @Transactional(readOnly = true)
   public List<ConsultingCockpitCase> loadCases(FinancialPlanSearch search, Pageable pageable) {
      // Caps the requested page at 200 rows and rejects unpaged requests. Without this cap, a
      // filtered request could ask for an unbounded result that the scan below would then have to
      // build in memory.
      if (pageable.isUnpaged() || pageable.getPageSize() > 200) {
         throw new IllegalArgumentException("A bounded consulting page is required.");
      }
      // With no check status filter, the database page is already the answer, because no row has
      // to be dropped after the checks run.
      if (search.getCheckStatus() == null) {
         return checkedPage(search, pageable);
      }
      // A status filter can only be applied after the checks run, so the method scans the plans in
      // pages of 200 in the caller's sort order. It skips matching rows until the caller's offset
      // is reached and collects up to one page of matches.
      List<ConsultingCockpitCase> result = new ArrayList<>();
      long skipped = 0;
      // Example: with page size 20 and offset 40, the first 40 matching rows are skipped and
      // matches 41 to 60 are returned. The scan stops early once 20 rows have been collected.
      for (int page = 0; ; page++) {
         List<ConsultingCockpitCase> candidates =
               checkedPage(search, PageRequest.of(page, 200, pageable.getSort()));
         for (var candidate : candidates) {
            if (candidate.caseStatus() != search.getCheckStatus()) {
               continue;
            }
            // The skip counter advances only for rows that match the status, so the offset counts
            // filtered rows, not raw plans.
            if (skipped++ < pageable.getOffset()) {
               continue;
            }
            result.add(candidate);
            if (result.size() == pageable.getPageSize()) {
               return result;
            }
         }
         // A short scan page means the plans are exhausted, so fewer than pageSize rows may be
         // returned. When a page holds exactly 200 rows, one more query runs and comes back empty.
         if (candidates.size() < 200) {
            return result;
         }
      }
   }

   @Transactional(readOnly = true)
   public long countCases(FinancialPlanSearch search) {
      // Without a status filter the plan count is exact, so no checks need to run.
      if (search.getCheckStatus() == null) {
         return financialPlanService.countEntity(search);
      }
      // With a status filter every plan is checked in pages of 200, and the matches are summed.
      // The cost grows with the total number of plans, not with the number of matches. The pages
      // are unsorted because order does not affect a count.
      long total = 0;
      for (int page = 0; ; page++) {
         List<ConsultingCockpitCase> candidates = checkedPage(search, PageRequest.of(page, 200));
         total += candidates.stream()
               .filter(candidate -> candidate.caseStatus() == search.getCheckStatus())
               .count();
         if (candidates.size() < 200) {
            return total;
         }
      }
   }

   private List<ConsultingCockpitCase> checkedPage(FinancialPlanSearch search, Pageable pageable) {
      // Loads one page of plan overviews, then runs the case checks for all of their active
      // projections in a single batch call instead of one call per row.
      List<ConsultingCaseOverview> overviews = financialPlanService.findCaseOverviews(search, pageable);
      // Plans without an active projection are dropped from the id list, and distinct removes
      // repeats so each projection is checked once.
      List<Long> ids = overviews.stream()
            .map(ConsultingCaseOverview::activeProjectionId)
            .filter(Objects::nonNull)
            .distinct()
            .toList();
      Map<Long, ConsultingCaseCheck> checks = caseChecks.checkPage(ids);
      // A plan with no active projection, or one whose projection has no entry in the check
      // result, gets a check with one gap and one blocking gap. checkStatus then reports it as
      // ACTION_REQUIRED, so it never looks ready for review.
      return overviews.stream()
            .map(overview -> queueCase(overview, List.of(), overview.activeProjectionId() == null
                  ? new ConsultingCaseCheck(1, 1)
                  : checks.getOrDefault(overview.activeProjectionId(), new ConsultingCaseCheck(1, 1))))
            .map(this::queueCaseActions)
            .toList();
   }

   /**
    * A blocking gap takes priority over any number of plain gaps. For example, 3 gaps with 1
    * blocking gives ACTION_REQUIRED, 3 gaps with 0 blocking gives DATA_GAPS, and 0 gaps gives
    * READY_FOR_REVIEW.
    */
   private ConsultingCaseStatus checkStatus(ConsultingCaseCheck check) {
      if (check.blockingDataGapCount() > 0) {
         return ConsultingCaseStatus.ACTION_REQUIRED;
      }
      return check.dataGapCount() > 0
            ? ConsultingCaseStatus.DATA_GAPS
            : ConsultingCaseStatus.READY_FOR_REVIEW;
   }

   /**
    * Builds a lightweight queue row from the overview alone. Task count, critical recommendations,
    * member lists, primary cash member and snapshot stay empty or zero, and readyForSimulation is
    * false. The status and both gap counts come from the check.
    */
   private ConsultingCockpitCase queueCase(ConsultingCaseOverview overview, List<ConsultingAction> actions, ConsultingCaseCheck check) {
      return new ConsultingCockpitCase(
            overview.financialPlanId(),
            overview.financialPlanName(),
            overview.financialPlanDescription(),
            overview.activeProjectionId(),
            overview.activeProjectionName(),
            overview.activeProjectionType(),
            overview.simulationStart(),
            overview.targetYear(),
            overview.scenarioName(),
            overview.baseCurrency(),
            overview.lifeExpectancy(),
            overview.baselineProjectionId(),
            overview.proposalProjectionId(),
            checkStatus(check),
            check.dataGapCount(),
            check.blockingDataGapCount(),
            0,
            0L,
            overview.probabilityOfSuccess(),
            overview.lastSimulationAt(),
            overview.simulationStaleSince(),
            overview.simulationStaleArea(),
            overview.lastUpdated(),
            List.of(),
            List.of(),
            List.of(),
            List.of(),
            null,
            false,
            null,
            List.of(),
            actions
      );
   }

   /**
    * Actions are computed from the completed draft row, so the registry sees its status and gap
    * counts. The other queue state values are carried over unchanged, and the task count stays 0.
    */
   private ConsultingCockpitCase queueCaseActions(ConsultingCockpitCase draft) {
      return draft.withQueueState(
            draft.caseStatus(),
            draft.dataGapCount(),
            draft.blockingDataGapCount(),
            0,
            actionRegistry.actionsFor(draft)
      );
   }

   /**
    * With no projection id given, the detail view shows the default active projection that
    * selectActiveProjection picks.
    */
   @Transactional(readOnly = true)
   public ConsultingCockpitCase loadCaseDetails(Long financialPlanId) {
      return loadCaseDetails(financialPlanId, null);
   }

   @Transactional(readOnly = true)
   public ConsultingCockpitCase loadCaseDetails(Long financialPlanId, Long projectionId) {
      // Loads the plan or throws IllegalArgumentException. A given projection id must belong to
      // this plan, otherwise toCockpitCase rejects it.
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projectionId);
   }

   /**
    * The write check runs before any entity is built or saved.
    */
   public ConsultingCockpitCase createCase(String name, String description) {
      DemoAccess.checkWriteAllowed();
      FinancialPlan financialPlan = new FinancialPlan();
      // A null name stays null, and a blank or null description is stored as null, so only
      // trimmed, non-empty descriptions are kept. For example, "  Family  " is stored as "Family"
      // and "   " is stored as null.
      financialPlan.setName(name != null ? name.trim() : null);
      financialPlan.setDescription(description != null && !description.isBlank()
            ? description.trim()
            : null);
      financialPlanService.saveEntity(financialPlan);
      // Builds the case view including the snapshot. A plan that has just been created has no
      // projections yet, so the case has no active projection.
      return toCockpitCase(financialPlan, true);
   }

   /**
    * Edits only the plan's name and description, applying the same trimming and blank-to-null
    * rules as createCase. It fails with IllegalArgumentException when the plan id is unknown.
    */
   public ConsultingCockpitCase updateCase(Long financialPlanId, String name, String description) {
      DemoAccess.checkWriteAllowed();
      FinancialPlan financialPlan = financialPlanService.getEntity(financialPlanId)
            .orElseThrow(() -> new IllegalArgumentException("Financial plan not found: " + financialPlanId));
      financialPlan.setName(name != null ? name.trim() : null);
      financialPlan.setDescription(description != null && !description.isBlank()
            ? description.trim()
            : null);
      financialPlanService.saveEntity(financialPlan);
      return toCockpitCase(financialPlan, true);
   }

   /**
    * Sorts by name ignoring case, with null names last. The other lookup lists below use the same
    * rule on their own key.
    */
   public List<Scenario> loadScenarios() {
      return scenarioService.findAllEntities(new ScenarioSearch()).stream()
            .sorted(Comparator.comparing(Scenario::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   public List<ScenarioAssetParameter> loadScenarioAssetParameters(Long scenarioId) {
      ScenarioAssetParameterSearch search = new ScenarioAssetParameterSearch();
      search.setScenarioId(scenarioId);
      // Sorts by the asset class's enum constant name, not by any display label, and puts
      // parameters without an asset class last.
      return scenarioAssetParameterService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(
                  parameter -> parameter.getAssetClass() != null ? parameter.getAssetClass().name() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   public List<Persona> loadPersonas() {
      return personaService.findAllEntities(new PersonaSearch()).stream()
            .sorted(Comparator.comparing(Persona::getFirstName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   public List<Portfolio> loadPortfolios() {
      PortfolioSearch search = new PortfolioSearch();
      // Turns on the search's fetchAssetAllocations flag before listing the portfolios, so the
      // related allocation data is requested in the same query.
      search.setFetchAssetAllocations(true);
      return portfolioService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(Portfolio::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   public List<EmploymentIncome> loadEmploymentIncomes(Long projectionId) {
      return employmentIncomeService.findAllByProjection(projectionId).stream()
            .sorted(Comparator.comparing(CashflowSource::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   public List<RecurringStream> loadRecurringStreams(Long projectionId) {
      return recurringStreamService.findAllByProjection(projectionId).stream()
            .sorted(Comparator.comparing(CashflowSource::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   public List<FinancialGoal> loadFinancialGoals(Long projectionId) {
      return financialGoalService.findAllByProjection(projectionId).stream()
            .sorted(Comparator.comparing(CashflowSource::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   /**
    * Throws IllegalStateException when this instance was built without the real estate services.
    */
   public List<RealEstate> loadRealEstates() {
      requireRealEstateServices();
      RealEstateSearch search = new RealEstateSearch();
      // Turns on the search's fetchOwner flag so that each property is loaded together with its
      // owner.
      search.setFetchOwner(true);
      return realEstateService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(RealEstate::getName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   /**
    * Lists the real estate links of one projection, sorted by the linked property's name. Links
    * without a property sort last.
    */
   public List<ProjectionRealEstate> loadProjectionRealEstates(Long projectionId) {
      requireRealEstateServices();
      return projectionRealEstateService.findAllByProjection(projectionId).stream()
            .sorted(Comparator.comparing(
                  member -> member.getRealEstate() != null ? member.getRealEstate().getName() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   /**
    * Lists the projection's target allocations sorted by asset class constant name, failing with
    * IllegalStateException if the target allocation service is absent.
    */
   public List<ProjectionTargetAllocation> loadTargetAllocations(Long projectionId) {
      requireTargetAllocationService();
      return projectionTargetAllocationService.findAllByProjection(projectionId).stream()
            .sorted(Comparator.comparing(
                  allocation -> allocation.getAssetClass() != null ? allocation.getAssetClass().name() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   /**
    * Creates a new projection marked as baseline under the given plan. Any other baseline
    * projections of the plan are left as they are.
    */
   @Transactional
   public ConsultingCockpitCase createBaselineProjection(
         Long financialPlanId,
         String name,
         ProjectionType type,
         LocalDate simulationStart,
         Integer targetYear,
         Currency baseCurrency,
         Scenario scenario,
         String description,
         Integer lifeExpectancy,
         boolean inflationAdjustedOutput,
         WithdrawalStrategy withdrawalStrategy,
         BigDecimal targetSwrRate,
         BigDecimal minimumCashBuffer,
         boolean investSurplus,
         BigDecimal rebalancingTolerance
   ) {
      DemoAccess.checkWriteAllowed();
      FinancialPlan financialPlan = financialPlanService.getEntity(financialPlanId)
            .orElseThrow(() -> new IllegalArgumentException("Financial plan not found: " + financialPlanId));

      // The plan link and the baseline flag are set before the shared basics are applied, because
      // applyProjectionBasics does not touch either of them.
      Projection projection = new Projection();
      projection.setFinancialPlan(financialPlan);
      projection.setBaseline(true);

      applyProjectionBasics(projection, name, description, type, simulationStart, targetYear, baseCurrency, scenario, lifeExpectancy, inflationAdjustedOutput, withdrawalStrategy, targetSwrRate, minimumCashBuffer, investSurplus, rebalancingTolerance);
      projectionService.saveEntity(projection);
      // No projection id is passed, so the returned case shows the default active projection. That
      // is the baseline with the highest id, which need not be the projection created here if ids
      // are not increasing.
      return toCockpitCase(financialPlan);
   }

   /**
    * Loads the projection by id and throws IllegalArgumentException when it does not exist.
    * Nothing is changed or checked for staleness.
    */
   public Projection loadProjectionForEditing(Long projectionId) {
      return loadProjection(projectionId);
   }

   @Transactional
   public ConsultingCockpitCase createProposalProjection(Long sourceProjectionId, String name) {
      DemoAccess.checkWriteAllowed();
      requireProjectionCloneService();
      // A null or blank name is rejected before any database access, so no clone is attempted.
      String proposalName = name != null ? name.trim() : "";
      if (proposalName.isBlank()) {
         throw new IllegalArgumentException("Proposal projection name is required.");
      }
      // The source is loaded only to resolve its plan id, and an unlinked source fails here before
      // anything is cloned.
      Projection source = loadProjection(sourceProjectionId);
      Long financialPlanId = requireFinancialPlanId(source);
      // The third argument is passed as false. The returned clone's id is then used to focus the
      // rebuilt case on the new proposal.
      Projection proposal = projectionCloneService.cloneProjection(sourceProjectionId, proposalName, false);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, proposal.getId());
   }

   /**
    * Replaces the projection's scenario with the one looked up by id. Both ids must exist,
    * otherwise IllegalArgumentException is thrown and nothing is saved.
    */
   @Transactional
   public ConsultingCockpitCase updateProjectionScenario(Long projectionId, Long scenarioId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      Scenario scenario = scenarioService.getEntity(scenarioId)
            .orElseThrow(() -> new IllegalArgumentException("Scenario not found: " + scenarioId));
      projection.setScenario(scenario);
      // The projection is always saved here because its scenario link changed. It is marked stale
      // under SCENARIO only if it already has a simulation result.
      saveProjection(projection, ProjectionSimulationChangeArea.SCENARIO);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   /**
    * Edits the scenario entity itself and its asset parameters, then marks only the given
    * projection stale. The projection is used to locate the plan for the returned case.
    */
   @Transactional
   public ConsultingCockpitCase updateScenarioAssumptions(
         Long projectionId,
         Long scenarioId,
         String name,
         String description,
         ScenarioCategory category,
         Currency currency,
         boolean baseCase,
         BigDecimal globalInflationRate,
         BigDecimal cashInterestRate,
         BigDecimal debitInterestRate,
         BigDecimal fxSpread,
         List<ScenarioAssetParameter> assetParameters
   ) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      Scenario scenario = scenarioService.getEntity(scenarioId)
            .orElseThrow(() -> new IllegalArgumentException("Scenario not found: " + scenarioId));
      // Null inputs fall back to defaults: category OTHER, currency CHF and zero for each of the
      // four rates. For example, a null fxSpread is stored as BigDecimal.ZERO.
      scenario.setName(name != null ? name.trim() : null);
      scenario.setDescription(description != null && !description.isBlank() ? description.trim() : null);
      scenario.setCategory(category != null ? category : ScenarioCategory.OTHER);
      scenario.setCurrency(currency != null ? currency : Currency.CHF);
      scenario.setBaseCase(baseCase);
      scenario.setGlobalInflationRate(globalInflationRate != null ? globalInflationRate : BigDecimal.ZERO);
      scenario.setCashInterestRate(cashInterestRate != null ? cashInterestRate : BigDecimal.ZERO);
      scenario.setDebitInterestRate(debitInterestRate != null ? debitInterestRate : BigDecimal.ZERO);
      scenario.setFxSpread(fxSpread != null ? fxSpread : BigDecimal.ZERO);
      scenarioService.saveEntity(scenario);
      // A null list leaves the existing parameters untouched. Each parameter given is re-pointed
      // to this scenario, its missing numbers are set to zero, and it is saved on its own.
      if (assetParameters != null) {
         assetParameters.forEach(parameter -> {
            parameter.setScenario(scenario);
            parameter.setExpectedReturn(parameter.getExpectedReturn() != null ? parameter.getExpectedReturn() : BigDecimal.ZERO);
            parameter.setVolatility(parameter.getVolatility() != null ? parameter.getVolatility() : BigDecimal.ZERO);
            parameter.setDividendYield(parameter.getDividendYield() != null ? parameter.getDividendYield() : BigDecimal.ZERO);
            scenarioAssetParameterService.saveEntity(parameter);
         });
      }
      // The scenario change was saved on the scenario entity, so the projection is written only if
      // marking it stale actually changed it.
      markSimulationStale(projection, ProjectionSimulationChangeArea.SCENARIO);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase updateProjectionBasics(
         Long projectionId,
         String name,
         String description,
         ProjectionType type,
         LocalDate simulationStart,
         Integer targetYear,
         Currency baseCurrency,
         Scenario scenario,
         Integer lifeExpectancy,
         boolean inflationAdjustedOutput,
         WithdrawalStrategy withdrawalStrategy,
         BigDecimal targetSwrRate,
         BigDecimal minimumCashBuffer,
         boolean investSurplus,
         BigDecimal rebalancingTolerance
   ) {
      // The overload without a version skips the concurrency check by passing null as the expected
      // version.
      return updateProjectionBasics(projectionId, name, description, type, simulationStart, targetYear, baseCurrency, scenario, lifeExpectancy, inflationAdjustedOutput, withdrawalStrategy, targetSwrRate, minimumCashBuffer, investSurplus, rebalancingTolerance, null);
   }

   @Transactional
   public ConsultingCockpitCase updateProjectionBasics(
         Long projectionId,
         String name,
         String description,
         ProjectionType type,
         LocalDate simulationStart,
         Integer targetYear,
         Currency baseCurrency,
         Scenario scenario,
         Integer lifeExpectancy,
         boolean inflationAdjustedOutput,
         WithdrawalStrategy withdrawalStrategy,
         BigDecimal targetSwrRate,
         BigDecimal minimumCashBuffer,
         boolean investSurplus,
         BigDecimal rebalancingTolerance,
         Integer expectedVersion
   ) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      // The version comparison runs before any field is changed. For example, expected version 4
      // against a stored version of 5 throws ObjectOptimisticLockingFailureException and leaves
      // the projection unmodified.
      if (expectedVersion != null && projection.getVersion() != expectedVersion.intValue()) {
         throw new ObjectOptimisticLockingFailureException("Planning changed concurrently.", null);
      }
      Long financialPlanId = requireFinancialPlanId(projection);
      applyProjectionBasics(projection, name, description, type, simulationStart, targetYear, baseCurrency, scenario, lifeExpectancy, inflationAdjustedOutput, withdrawalStrategy, targetSwrRate, minimumCashBuffer, investSurplus, rebalancingTolerance);
      // The projection is always saved because the basics were overwritten, and it is marked stale
      // under BASIS when it has a result.
      saveProjection(projection, ProjectionSimulationChangeArea.BASIS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase addPersonaToProjection(Long projectionId, Long personaId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      Persona persona = personaService.getEntity(personaId)
            .orElseThrow(() -> new IllegalArgumentException("Persona not found: " + personaId));
      // Adds the persona to the projection's involved personas through the collection the entity
      // returns. The projection is then saved and flagged under PERSONAS.
      projection.getInvolvedPersonas().add(persona);
      saveProjection(projection, ProjectionSimulationChangeArea.PERSONAS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase createPersonaAndAddToProjection(Long projectionId, Persona persona) {
      DemoAccess.checkWriteAllowed();
      // Saves the new persona first, then passes its id to addPersonaToProjection. That method
      // loads the persona again by that id and throws IllegalArgumentException if it is not found.
      personaService.saveEntity(persona);
      return addPersonaToProjection(projectionId, persona.getId());
   }

   @Transactional
   public ConsultingCockpitCase updatePersona(Long projectionId, Persona persona) {
      DemoAccess.checkWriteAllowed();
      // The persona is saved before the projection is looked up. Under Spring's default rollback
      // for runtime exceptions, a missing projection undoes that save within this transaction.
      personaService.saveEntity(persona);
      Projection projection = loadProjection(projectionId);
      markSimulationStale(projection, ProjectionSimulationChangeArea.PERSONAS);
      // Only this projection is marked stale, and only when it already has a simulation result.
      return toCockpitCase(loadFinancialPlan(requireFinancialPlanId(projection)), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase removePersonaFromProjection(Long projectionId, Long personaId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Removes every persona with a matching id and skips null entries. An id that is not linked
      // removes nothing, but the projection is still saved.
      projection.getInvolvedPersonas().removeIf(persona -> persona != null && personaId.equals(persona.getId()));
      saveProjection(projection, ProjectionSimulationChangeArea.PERSONAS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase addPortfolioToProjection(Long projectionId, Long portfolioId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      Portfolio portfolio = portfolioService.getEntity(portfolioId)
            .orElseThrow(() -> new IllegalArgumentException("Portfolio not found: " + portfolioId));

      // Links are compared by portfolio id, so the same portfolio is never linked twice to one
      // projection.
      boolean alreadyLinked = projection.getMembers().stream()
            .anyMatch(item -> item.getPortfolio() != null && portfolioId.equals(item.getPortfolio().getId()));
      // When the portfolio is already linked, nothing is saved and no stale flag is set, but the
      // case is still rebuilt and returned.
      if (!alreadyLinked) {
         ProjectionPortfolio member = projectionPortfolioService.createPortfolio(projection, portfolio);
         projectionPortfolioService.saveEntity(member);
         markSimulationStale(projection, ProjectionSimulationChangeArea.ASSETS);
      }
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase updateProjectionPortfolio(
         Long projectionId,
         Long memberId,
         Long personaId,
         BigDecimal manualOverrideValue,
         Integer withdrawalPriority,
         Integer investmentPriority
   ) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // The member must belong to this projection, so an id from another projection fails with
      // IllegalArgumentException.
      ProjectionPortfolio member = requirePortfolioMember(projection, memberId);
      // A null persona id clears the member's persona. A non-null id must exist, otherwise
      // IllegalArgumentException is thrown.
      Persona persona = personaId != null
            ? personaService.getEntity(personaId)
                  .orElseThrow(() -> new IllegalArgumentException("Persona not found: " + personaId))
            : null;

      member.setPersona(persona);
      member.setManualOverrideValue(manualOverrideValue);
      member.setWithdrawalPriority(withdrawalPriority);
      member.setInvestmentPriority(investmentPriority);
      // Recalculation runs after the override and priorities are set and before the save. This way
      // the saved member carries a value computed from the new inputs.
      projectionPortfolioService.recalculateCalculatedValue(member);
      projectionPortfolioService.saveEntity(member);
      markSimulationStale(projection, ProjectionSimulationChangeArea.ASSETS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase setPrimaryCashMember(Long projectionId, Long memberId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // A null member id clears the primary cash member. Any other id must be one of this
      // projection's portfolio members.
      ProjectionPortfolio member = memberId == null ? null : requirePortfolioMember(projection, memberId);
      projection.setPrimaryCashMember(member);
      saveProjection(projection, ProjectionSimulationChangeArea.ASSETS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase removePortfolioFromProjection(Long projectionId, Long memberId) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Clears the primary cash pointer before removing the member, so the saved projection never
      // points at a member it no longer contains.
      if (projection.getPrimaryCashMember() != null && memberId.equals(projection.getPrimaryCashMember().getId())) {
         projection.setPrimaryCashMember(null);
      }
      // Removes matching members from the projection's collection and skips null entries. An
      // unknown id removes nothing, but the projection is still saved and flagged under ASSETS.
      projection.getMembers().removeIf(member -> member != null && memberId.equals(member.getId()));
      saveProjection(projection, ProjectionSimulationChangeArea.ASSETS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase addRealEstateToProjection(Long projectionId, Long realEstateId) {
      DemoAccess.checkWriteAllowed();
      requireRealEstateServices();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      RealEstate realEstate = realEstateService.getEntity(realEstateId)
            .orElseThrow(() -> new IllegalArgumentException("Real estate not found: " + realEstateId));

      // The duplicate check compares property ids across the projection's existing real estate
      // links.
      boolean alreadyLinked = projection.getRealEstates().stream()
            .anyMatch(item -> item.getRealEstate() != null && realEstateId.equals(item.getRealEstate().getId()));
      if (!alreadyLinked) {
         // The new link sets its projection and property, then is saved through the link service.
         // When the property was already linked, the code below is skipped, along with the stale
         // flag.
         ProjectionRealEstate member = new ProjectionRealEstate();
         member.setProjection(projection);
         member.setRealEstate(realEstate);
         projectionRealEstateService.saveEntity(member);
         markSimulationStale(projection, ProjectionSimulationChangeArea.REAL_ESTATE);
      }
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase createRealEstateAndAddToProjection(Long projectionId, RealEstate realEstate) {
      DemoAccess.checkWriteAllowed();
      requireRealEstateServices();
      // Defaults are applied before the first save, so a new property with a null currency is
      // stored as CHF and its null amounts are stored as zero.
      applyRealEstateDefaults(realEstate);
      realEstateService.saveEntity(realEstate);
      return addRealEstateToProjection(projectionId, realEstate.getId());
   }

   @Transactional
   public ConsultingCockpitCase updateProjectionRealEstate(
         Long projectionId,
         Long memberId,
         RealEstate realEstate,
         Integer plannedSaleAge,
         Long reinvestmentMemberId
   ) {
      DemoAccess.checkWriteAllowed();
      requireRealEstateServices();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      ProjectionRealEstate member = requireRealEstateMember(projection, memberId);
      // Loads the stored property by the id of the link's property, not by any id on the incoming
      // object. The incoming object only supplies values, so a mismatched id in it is ignored.
      RealEstate managedRealEstate = realEstateService.getEntity(member.getRealEstate().getId())
            .orElseThrow(() -> new IllegalArgumentException("Real estate not found: " + member.getRealEstate().getId()));

      // The values are copied first and defaults applied after, so a field left null in the input
      // is still replaced. For example, a null market value ends up as zero.
      copyRealEstateValues(realEstate, managedRealEstate);
      applyRealEstateDefaults(managedRealEstate);
      realEstateService.saveEntity(managedRealEstate);

      member.setPlannedSaleAge(plannedSaleAge);
      // The reinvestment target must be a portfolio member of the same projection. A null id
      // clears it.
      member.setReinvestmentPortfolio(reinvestmentMemberId != null ? requirePortfolioMember(projection, reinvestmentMemberId) : null);
      projectionRealEstateService.saveEntity(member);
      markSimulationStale(projection, ProjectionSimulationChangeArea.REAL_ESTATE);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase removeRealEstateFromProjection(Long projectionId, Long memberId) {
      DemoAccess.checkWriteAllowed();
      requireRealEstateServices();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Removes matching links from the projection's collection. An unknown id leaves the
      // collection unchanged, but the projection is still saved and marked under REAL_ESTATE.
      projection.getRealEstates().removeIf(member -> member != null && memberId.equals(member.getId()));

      saveProjection(projection, ProjectionSimulationChangeArea.REAL_ESTATE);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase saveTargetAllocations(
         Long projectionId,
         Map<AssetClass, BigDecimal> targetPercentages
   ) {
      DemoAccess.checkWriteAllowed();
      requireTargetAllocationService();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);

      // Null percentages are ignored in the sum, and a null map counts as a total of zero.
      BigDecimal total = targetPercentages != null
            ? targetPercentages.values().stream()
                  .filter(Objects::nonNull)
                  .reduce(BigDecimal.ZERO, BigDecimal::add)
            : BigDecimal.ZERO;
      // The total must be exactly 0 or 100 under compareTo, so 100.00 passes. For example, 60 and
      // 40 pass, while 60 and 30, totalling 90, throw before anything is changed.
      if (total.compareTo(BigDecimal.ZERO) != 0 && total.compareTo(BigDecimal.valueOf(100)) != 0) {
         throw new IllegalArgumentException("Target allocation total must be 0 or 100 percent.");
      }

      // Indexes the stored allocations by asset class and skips those without one.
      // Collectors.toMap throws IllegalStateException if two stored allocations share an asset
      // class.
      Map<AssetClass, ProjectionTargetAllocation> existing = projection.getTargetAllocations().stream()
            .filter(allocation -> allocation.getAssetClass() != null)
            .collect(Collectors.toMap(ProjectionTargetAllocation::getAssetClass, allocation -> allocation));
      if (targetPercentages != null) {
         // Entries with a null asset class are skipped. Asset classes missing from the map keep
         // their stored allocation unchanged.
         targetPercentages.forEach((assetClass, percentage) -> {
            if (assetClass == null) {
               return;
            }
            BigDecimal normalized = percentage != null ? percentage : BigDecimal.ZERO;
            ProjectionTargetAllocation allocation = existing.get(assetClass);
            // A positive value updates the existing allocation or creates a new one. Zero, a
            // negative value or null deletes any stored allocation for that class. For example, a
            // map of 100 for one class and 0 for another saves the first and deletes the second.
            if (normalized.compareTo(BigDecimal.ZERO) > 0) {
               if (allocation == null) {
                  allocation = new ProjectionTargetAllocation();
                  allocation.setProjection(projection);
                  allocation.setAssetClass(assetClass);
               }
               allocation.setTargetPercentage(normalized);
               projectionTargetAllocationService.saveEntity(allocation);
            } else if (allocation != null) {
               projectionTargetAllocationService.deleteEntity(allocation);
            }
         });
      }
      // The projection is marked under STRATEGY even when the map was null or empty and nothing
      // changed.
      markSimulationStale(projection, ProjectionSimulationChangeArea.STRATEGY);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase saveEmploymentIncome(Long projectionId, EmploymentIncome income) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Points the entry's definition at this projection before saving, so the saved entry belongs
      // to it whatever projection the incoming definition held.
      income.getDefinition().setProjection(projection);
      employmentIncomeService.saveEntity(income);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase deleteEmploymentIncome(Long projectionId, EmploymentIncome income) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Deletes the given entity as passed in, then marks the projection stale under CASHFLOWS.
      employmentIncomeService.deleteEntity(income);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase saveRecurringStream(Long projectionId, RecurringStream stream) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Same flow as saveEmploymentIncome: re-point the definition to this projection, save it,
      // and mark CASHFLOWS stale.
      stream.getDefinition().setProjection(projection);
      recurringStreamService.saveEntity(stream);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase deleteRecurringStream(Long projectionId, RecurringStream stream) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      recurringStreamService.deleteEntity(stream);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase saveFinancialGoal(Long projectionId, FinancialGoal goal) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      // Goals follow the same pattern: the goal's definition is tied to this projection, and the
      // stale flag uses the CASHFLOWS area as well.
      goal.getDefinition().setProjection(projection);
      financialGoalService.saveEntity(goal);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   @Transactional
   public ConsultingCockpitCase deleteFinancialGoal(Long projectionId, FinancialGoal goal) {
      DemoAccess.checkWriteAllowed();
      Projection projection = loadProjection(projectionId);
      Long financialPlanId = requireFinancialPlanId(projection);
      financialGoalService.deleteEntity(goal);
      markSimulationStale(projection, ProjectionSimulationChangeArea.CASHFLOWS);
      return toCockpitCase(loadFinancialPlan(financialPlanId), true, projection.getId());
   }

   /**
    * Deletes a plan only when it has no projections at all. Baseline and proposal projections both
    * count.
    */
   public void deleteEmptyCase(Long financialPlanId) {
      DemoAccess.checkWriteAllowed();
      FinancialPlan financialPlan = financialPlanService.getEntity(financialPlanId)
            .orElseThrow(() -> new IllegalArgumentException("Financial plan not found: " + financialPlanId));
      // Uses the lighter projection search with no fetch flags, because only emptiness matters
      // here.
      if (!loadCaseProjections(financialPlanId).isEmpty()) {
         // Throws a dedicated exception so that callers can tell a blocked deletion apart from the
         // IllegalArgumentException thrown for an unknown plan.
         throw new CaseDeletionBlockedException(
               "Financial plan has projections and cannot be deleted from the cockpit.");
      }
      financialPlanService.deleteEntity(financialPlan);
   }

   /**
    * Shorthand used after creating a baseline. It includes the snapshot and lets the active
    * projection be chosen by default.
    */
   private ConsultingCockpitCase toCockpitCase(FinancialPlan financialPlan) {
      return toCockpitCase(financialPlan, true);
   }

   private ConsultingCockpitCase toCockpitCase(FinancialPlan financialPlan, boolean includeSnapshot) {
      return toCockpitCase(financialPlan, includeSnapshot, null);
   }

   /**
    * Assembles the full case view for one plan. A non-null projection id must match one of the
    * plan's projections, otherwise IllegalArgumentException is thrown.
    */
   private ConsultingCockpitCase toCockpitCase(FinancialPlan financialPlan, boolean includeSnapshot, Long projectionId) {
      List<Projection> projections = loadProjections(financialPlan);
      Projection activeProjection = projectionId == null
            ? selectActiveProjection(projections)
            : projections.stream()
                  .filter(item -> projectionId.equals(item.getId()))
                  .findFirst()
                  .orElseThrow(() -> new IllegalArgumentException("Planning is not available in this case."));
      // The projections are ordered non-baseline first and then by descending id. So this is the
      // baseline with the highest id, and the next lookup is the non-baseline projection with the
      // highest id.
      Projection baselineProjection = projections.stream()
            .filter(Projection::isBaseline)
            .findFirst()
            .orElse(null);
      Projection proposalProjection = projections.stream()
            .filter(projection -> !projection.isBaseline())
            .findFirst()
            .orElse(null);
      List<ConsultingProposalVariant> proposalVariants = ConsultingProposalVariantResolver.resolve(projections);
      // A snapshot is built only when one was requested and an active projection exists. Without
      // it, the status falls back to DATA_GAPS and every count becomes 0.
      ConsultingCaseSnapshot snapshot = includeSnapshot && activeProjection != null
            ? consultingCaseService.buildCaseSnapshot(activeProjection, null)
            : null;
      ConsultingCockpitCase draft = new ConsultingCockpitCase(
            financialPlan.getId(),
            financialPlan.getName(),
            financialPlan.getDescription(),
            activeProjection != null ? activeProjection.getId() : null,
            activeProjection != null ? activeProjection.getName() : null,
            activeProjection != null ? activeProjection.getType() : null,
            activeProjection != null ? activeProjection.getSimulationStart() : null,
            activeProjection != null ? activeProjection.getTargetYear() : null,
            activeProjection != null && activeProjection.getScenario() != null ? activeProjection.getScenario().getName() : null,
            activeProjection != null ? activeProjection.getBaseCurrency() : null,
            activeProjection != null ? Integer.valueOf(activeProjection.getLifeExpectancy()) : null,
            baselineProjection != null ? baselineProjection.getId() : null,
            proposalProjection != null ? proposalProjection.getId() : null,
            snapshot != null && snapshot.consultingCase() != null
                  ? snapshot.consultingCase().status()
                  : ConsultingCaseStatus.DATA_GAPS,
            snapshot != null
                  ? (int) snapshot.dataGaps().stream().filter(gap -> !"RegulatoryParameterSet".equals(gap.entityType()) && gap.severity() != ValidationDiagnostic.Severity.INFO).count()
                  : 0,
            snapshot != null ? (int) snapshot.dataGaps().stream().filter(DataGap::blocking).count() : 0,
            snapshot != null ? snapshot.caseTasks().size() : 0,
            criticalRecommendationCount(snapshot),
            activeProjection != null ? activeProjection.getProbabilityOfSuccess() : null,
            activeProjection != null ? activeProjection.getLastSimulationAt() : null,
            activeProjection != null ? activeProjection.getSimulationStaleSince() : null,
            activeProjection != null ? activeProjection.getSimulationStaleArea() : null,
            lastUpdated(financialPlan, activeProjection),
            activeProjection != null ? involvedPersonas(activeProjection) : List.of(),
            activeProjection != null ? portfolioMembers(activeProjection) : List.of(),
            activeProjection != null ? realEstateMembers(activeProjection) : List.of(),
            activeProjection != null ? targetAllocations(activeProjection) : List.of(),
            activeProjection != null && activeProjection.getPrimaryCashMember() != null
                  ? activeProjection.getPrimaryCashMember().getId()
                  : null,
            activeProjection != null && activeProjection.isReadyForSimulation()
                  && snapshot != null
                  && snapshot.dataGaps().stream().noneMatch(DataGap::blocking),
            snapshot,
            proposalVariants,
            List.of()
      );
      // The draft above has no actions because the registry needs the completed case first. The
      // final object copies every draft field and adds the registry's actions together with the
      // cashflow entry count.
      return new ConsultingCockpitCase(
            draft.financialPlanId(),
            draft.financialPlanName(),
            draft.financialPlanDescription(),
            draft.activeProjectionId(),
            draft.activeProjectionName(),
            draft.activeProjectionType(),
            draft.activeProjectionSimulationStart(),
            draft.activeProjectionTargetYear(),
            draft.activeProjectionScenarioName(),
            draft.activeProjectionBaseCurrency(),
            draft.activeProjectionLifeExpectancy(),
            draft.baselineProjectionId(),
            draft.proposalProjectionId(),
            draft.caseStatus(),
            draft.dataGapCount(),
            draft.blockingDataGapCount(),
            draft.taskCount(),
            draft.criticalRecommendationCount(),
            draft.probabilityOfSuccess(),
            draft.lastSimulationAt(),
            draft.simulationStaleSince(),
            draft.simulationStaleArea(),
            draft.lastUpdated(),
            draft.involvedPersonas(),
            draft.portfolioMembers(),
            draft.realEstateMembers(),
            draft.targetAllocations(),
            draft.primaryCashMemberId(),
            draft.readyForSimulation(),
            draft.snapshot(),
            draft.proposalVariants(),
            actionRegistry.actionsFor(draft),
            activeProjection != null ? Long.valueOf(countCashflowEntries(activeProjection.getId())) : null
      );
   }

   /**
    * Adds together the counts of employment incomes, recurring streams and financial goals stored
    * for the projection, using one count query for each kind.
    */
   private long countCashflowEntries(Long projectionId) {
      EmploymentIncomeSearch incomes = new EmploymentIncomeSearch();
      incomes.setProjectionId(projectionId);
      RecurringStreamSearch streams = new RecurringStreamSearch();
      streams.setProjectionId(projectionId);
      FinancialGoalSearch goals = new FinancialGoalSearch();
      goals.setProjectionId(projectionId);
      return employmentIncomeService.countEntity(incomes)
            + recurringStreamService.countEntity(streams)
            + financialGoalService.countEntity(goals);
   }

   private Projection loadProjection(Long projectionId) {
      return projectionService.getEntity(projectionId)
            .orElseThrow(() -> new IllegalArgumentException("Projection not found: " + projectionId));
   }

   private FinancialPlan loadFinancialPlan(Long financialPlanId) {
      return financialPlanService.getEntity(financialPlanId)
            .orElseThrow(() -> new IllegalArgumentException("Financial plan not found: " + financialPlanId));
   }

   /**
    * Used by the write methods to find the plan so the case can be rebuilt. It throws
    * IllegalArgumentException when the projection, its plan or the plan's id is null.
    */
   private Long requireFinancialPlanId(Projection projection) {
      if (projection == null || projection.getFinancialPlan() == null || projection.getFinancialPlan().getId() == null) {
         throw new IllegalArgumentException("Projection is not linked to a financial plan.");
      }
      return projection.getFinancialPlan().getId();
   }

   /**
    * Used when the projection entity itself changed, so it is always saved. The stale mark is
    * added only when markProjectionStale applies it.
    */
   private void saveProjection(Projection projection, ProjectionSimulationChangeArea staleArea) {
      markProjectionStale(projection, staleArea);
      projectionService.saveEntity(projection);
   }

   /**
    * Used when some other entity was saved. The projection is written only when marking it stale
    * actually changed it, which avoids a needless save of a projection with no result.
    */
   private void markSimulationStale(Projection projection, ProjectionSimulationChangeArea staleArea) {
      if (!markProjectionStale(projection, staleArea)) {
         return;
      }
      projectionService.saveEntity(projection);
   }

   /**
    * A projection with no simulation result has nothing to go stale, so it is left alone and false
    * is returned. Otherwise the area and the current time are recorded.
    */
   private boolean markProjectionStale(Projection projection, ProjectionSimulationChangeArea staleArea) {
      if (projection == null || !projection.hasSimulationResult()) {
         return false;
      }
      projection.markSimulationStale(staleArea, LocalDateTime.now());
      return true;
   }

   /**
    * Looks up the member only within this projection's members, so an id belonging to another
    * projection is rejected.
    */
   private ProjectionPortfolio requirePortfolioMember(Projection projection, Long memberId) {
      return projection.getMembers().stream()
            .filter(member -> member != null && memberId.equals(member.getId()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Projection portfolio not found: " + memberId));
   }

   /**
    * Same rule for real estate links: the id must be one of this projection's links, otherwise
    * IllegalArgumentException is thrown.
    */
   private ProjectionRealEstate requireRealEstateMember(Projection projection, Long memberId) {
      return projection.getRealEstates().stream()
            .filter(member -> member != null && memberId.equals(member.getId()))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Projection real estate not found: " + memberId));
   }

   /**
    * Copies every editable field from the incoming object, trimming the name and turning a blank
    * description into null. Other nulls are copied as they are and left for
    * applyRealEstateDefaults to fill.
    */
   private void copyRealEstateValues(RealEstate source, RealEstate target) {
      target.setName(source.getName() != null ? source.getName().trim() : null);
      target.setDescription(source.getDescription() != null && !source.getDescription().isBlank() ? source.getDescription().trim() : null);
      target.setCurrency(source.getCurrency());
      target.setMarketValue(source.getMarketValue());
      target.setImputedRentalValue(source.getImputedRentalValue());
      target.setMaintenanceCostRate(source.getMaintenanceCostRate());
      // The owner and the purchase price and date are copied as they are and get no default
      // afterwards, so a null here stays null.
      target.setOwner(source.getOwner());
      target.setMortgageAmount(source.getMortgageAmount());
      target.setMortgageInterestRate(source.getMortgageInterestRate());
      target.setAmortizationRate(source.getAmortizationRate());
      target.setStressInterestRate(source.getStressInterestRate());
      target.setPurchasePrice(source.getPurchasePrice());
      target.setPurchaseDate(source.getPurchaseDate());
   }

   /**
    * Fills missing values in place: CHF for the currency, zero for the amounts and rates, and
    * BigDecimal "5.00" for the stress interest rate.
    */
   private void applyRealEstateDefaults(RealEstate realEstate) {
      realEstate.setName(realEstate.getName() != null ? realEstate.getName().trim() : null);
      realEstate.setDescription(realEstate.getDescription() != null && !realEstate.getDescription().isBlank() ? realEstate.getDescription().trim() : null);
      realEstate.setCurrency(realEstate.getCurrency() != null ? realEstate.getCurrency() : Currency.CHF);
      realEstate.setMarketValue(realEstate.getMarketValue() != null ? realEstate.getMarketValue() : BigDecimal.ZERO);
      realEstate.setImputedRentalValue(realEstate.getImputedRentalValue() != null ? realEstate.getImputedRentalValue() : BigDecimal.ZERO);
      realEstate.setMaintenanceCostRate(realEstate.getMaintenanceCostRate() != null ? realEstate.getMaintenanceCostRate() : BigDecimal.ZERO);
      realEstate.setMortgageAmount(realEstate.getMortgageAmount() != null ? realEstate.getMortgageAmount() : BigDecimal.ZERO);
      realEstate.setMortgageInterestRate(realEstate.getMortgageInterestRate() != null ? realEstate.getMortgageInterestRate() : BigDecimal.ZERO);
      realEstate.setAmortizationRate(realEstate.getAmortizationRate() != null ? realEstate.getAmortizationRate() : BigDecimal.ZERO);
      realEstate.setStressInterestRate(realEstate.getStressInterestRate() != null ? realEstate.getStressInterestRate() : new BigDecimal("5.00"));
   }

   /**
    * Shared by baseline creation and basics updates. It overwrites each listed field, but leaves
    * the plan link, baseline flag, members and scenario parameters untouched.
    */
   private void applyProjectionBasics(
         Projection projection,
         String name,
         String description,
         ProjectionType type,
         LocalDate simulationStart,
         Integer targetYear,
         Currency baseCurrency,
         Scenario scenario,
         Integer lifeExpectancy,
         boolean inflationAdjustedOutput,
         WithdrawalStrategy withdrawalStrategy,
         BigDecimal targetSwrRate,
         BigDecimal minimumCashBuffer,
         boolean investSurplus,
         BigDecimal rebalancingTolerance
   ) {
      projection.setName(name != null ? name.trim() : null);
      projection.setDescription(description != null && !description.isBlank() ? description.trim() : null);
      projection.setType(type);
      projection.setSimulationStart(simulationStart);
      projection.setTargetYear(targetYear);
      // Defaults: currency CHF when none is given, and a life expectancy of 95 when null. A null
      // type, start date, target year or scenario is stored as null.
      projection.setBaseCurrency(baseCurrency != null ? baseCurrency : Currency.CHF);
      projection.setScenario(scenario);
      projection.setLifeExpectancy(lifeExpectancy != null ? lifeExpectancy.intValue() : 95);
      projection.setInflationAdjustedOutput(inflationAdjustedOutput);
      // Reuses the existing parameters object when there is one and only creates it when it is
      // missing, so repeated edits update a single object.
      WithdrawalStrategyParameters parameters = projection.getWithdrawalParameters();
      if (parameters == null) {
         parameters = new WithdrawalStrategyParameters();
         projection.setWithdrawalParameters(parameters);
      }
      // The strategy defaults to MANUAL_PRIORITY and the cash buffer to zero. The safe withdrawal
      // rate and rebalancing tolerance are stored as given, including null.
      parameters.setStrategy(withdrawalStrategy != null
            ? withdrawalStrategy
            : WithdrawalStrategy.MANUAL_PRIORITY);
      parameters.setTargetSwrRate(targetSwrRate);
      parameters.setMinimumCashBuffer(minimumCashBuffer != null ? minimumCashBuffer : BigDecimal.ZERO);
      parameters.setInvestSurplus(investSurplus);
      parameters.setRebalancingTolerance(rebalancingTolerance);
   }

   /**
    * Returns a new sorted list for the view and does not reorder the entity's own collection. The
    * helpers below follow the same pattern.
    */
   private List<Persona> involvedPersonas(Projection projection) {
      if (projection == null || projection.getInvolvedPersonas() == null) {
         return List.of();
      }
      return projection.getInvolvedPersonas().stream()
            .sorted(Comparator.comparing(Persona::getFirstName, Comparator.nullsLast(String::compareToIgnoreCase)))
            .toList();
   }

   private List<ProjectionPortfolio> portfolioMembers(Projection projection) {
      if (projection == null || projection.getMembers() == null) {
         return List.of();
      }
      return projection.getMembers().stream()
            .sorted(Comparator.comparing(
                  member -> member.getPortfolio() != null ? member.getPortfolio().getName() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   private List<ProjectionRealEstate> realEstateMembers(Projection projection) {
      if (projection == null || projection.getRealEstates() == null) {
         return List.of();
      }
      return projection.getRealEstates().stream()
            .sorted(Comparator.comparing(
                  member -> member.getRealEstate() != null ? member.getRealEstate().getName() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   private List<ProjectionTargetAllocation> targetAllocations(Projection projection) {
      if (projection == null || projection.getTargetAllocations() == null) {
         return List.of();
      }
      return projection.getTargetAllocations().stream()
            .sorted(Comparator.comparing(
                  allocation -> allocation.getAssetClass() != null ? allocation.getAssetClass().name() : null,
                  Comparator.nullsLast(String::compareToIgnoreCase)
            ))
            .toList();
   }

   /**
    * Guards the constructor path that leaves both real estate services null. It throws before any
    * entity is loaded or changed.
    */
   private void requireRealEstateServices() {
      if (realEstateService == null || projectionRealEstateService == null) {
         throw new IllegalStateException("Real estate services are not available.");
      }
   }

   private void requireTargetAllocationService() {
      if (projectionTargetAllocationService == null) {
         throw new IllegalStateException("Target allocation service is not available.");
      }
   }

   private void requireProjectionCloneService() {
      if (projectionCloneService == null) {
         throw new IllegalStateException("Projection clone service is not available.");
      }
   }

   /**
    * An unsaved plan, or a null plan, has no projections, so no query runs.
    */
   private List<Projection> loadProjections(FinancialPlan financialPlan) {
      if (financialPlan == null || financialPlan.getId() == null) {
         return List.of();
      }
      // Turns on every fetch flag the case view reads, so the view can read members, scenario,
      // personas, real estate and allocations from the loaded projections.
      ProjectionSearch search = new ProjectionSearch();
      search.setFinancialPlanId(financialPlan.getId());
      search.setFetchMembers(true);
      search.setFetchMemberPortfolios(true);
      search.setFetchPrimaryCashMember(true);
      search.setFetchScenario(true);
      search.setFetchPersonas(true);
      search.setFetchFinancialPlan(true);
      search.setFetchRealEstates(true);
      search.setFetchAssetAllocations(true);
      search.setFetchTargetAllocations(true);
      // Sorts by isBaseline with false before true, then by descending id with null ids last.
      // toCockpitCase relies on this order when it takes the first baseline and the first
      // proposal.
      return projectionService.findAllEntities(search).stream()
            .sorted(Comparator.comparing(Projection::isBaseline)
                  .thenComparing((Projection projection) -> projection.getId(), Comparator.nullsLast(Comparator.reverseOrder())))
            .toList();
   }

   private List<Projection> loadCaseProjections(Long financialPlanId) {
      ProjectionSearch search = new ProjectionSearch();
      search.setFinancialPlanId(financialPlanId);
      return projectionService.findAllEntities(search);
   }

   /**
    * Prefers the baseline with the highest id. If there is no baseline, it takes the non-baseline
    * projection with the highest id, and with no projections it returns null.
    */
   private Projection selectActiveProjection(List<Projection> projections) {
      return projections.stream()
            .filter(Projection::isBaseline)
            .max(Comparator.comparing(Projection::getId))
            .or(() -> projections.stream()
                  .filter(projection -> !projection.isBaseline())
                  .max(Comparator.comparing(Projection::getId)))
            .orElse(null);
   }

   private long criticalRecommendationCount(ConsultingCaseSnapshot snapshot) {
      // Without a snapshot, an outcome or recommendations, an empty recommendation set is used, so
      // the count comes from criticalCount on an empty set.
      RecommendationSet recommendations = snapshot != null
            && snapshot.activeOutcome() != null
            && snapshot.activeOutcome().recommendations() != null
            ? snapshot.activeOutcome().recommendations()
            : RecommendationSet.of(List.of());
      return recommendations.criticalCount();
   }

   /**
    * Uses the first available value in this order: the active projection's modified date, then the
    * plan's modified date, then the plan's created date. It returns null only when no plan is
    * given.
    */
   private LocalDateTime lastUpdated(FinancialPlan financialPlan, Projection activeProjection) {
      if (activeProjection != null && activeProjection.getModifiedDate() != null) {
         return activeProjection.getModifiedDate();
      }
      if (financialPlan != null && financialPlan.getModifiedDate() != null) {
         return financialPlan.getModifiedDate();
      }
      return financialPlan != null ? financialPlan.getCreatedDate() : null;
   }

   /**
    * Unchecked so it can pass through the service without being declared. deleteEmptyCase throws
    * it only when the plan still has projections.
    */
   public static class CaseDeletionBlockedException extends RuntimeException {

      public CaseDeletionBlockedException(String message) {
         super(message);
      }
   }
}
