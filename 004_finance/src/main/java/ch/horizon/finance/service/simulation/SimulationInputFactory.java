/*
 * Turns a Projection into the SimulationInput consumed by the simulation engine. It starts from
 * the template members built by SimulationMemberFactory, then loads incomes, recurring streams,
 * goals and tax contexts for persisted projections. It rebinds cashflow definitions to the
 * projection's own Persona instances before the cashflow pipeline is built, and may append a
 * what-if saving income. It then maps scenario, projection, personas, real estate and allocations
 * into records and replaces each configured member with a return-shifted copy. Regulatory
 * parameters and monthly rates are computed last, and the fee and dividend maps read the members
 * after that replacement.
 */
package ch.horizon.finance.service.simulation;

import static ch.horizon.finance.model.util.FinanceMathUtil.calculateGeometricMonthlyRate;
import static ch.horizon.finance.model.util.FinanceMathUtil.percentToFactor;

import ch.horizon.core.data.base.model.AbstractBaseEntity;
import ch.horizon.core.data.base.model.BaseEntityAuditSecurity;
import ch.horizon.core.data.base.util.TenantProvider;
import ch.horizon.finance.dto.simulation.HouseholdContext;
import ch.horizon.finance.dto.simulation.SimulatedCashflow;
import ch.horizon.finance.dto.simulation.SimulatedEscalation;
import ch.horizon.finance.dto.simulation.SimulatedIncome;
import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SimulatedPortfolioConfig;
import ch.horizon.finance.dto.simulation.SimulatedProjection;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedScenario;
import ch.horizon.finance.dto.simulation.SimulatedTargetAllocation;
import ch.horizon.finance.dto.simulation.SimulatedTaxContext;
import ch.horizon.finance.dto.simulation.SimulatedTiming;
import ch.horizon.finance.dto.simulation.SimulatedWithdrawalParameters;
import ch.horizon.finance.dto.simulation.SimulationInput;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationMemberConfig;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.lifecycle.LifecycleEvent;
import ch.horizon.finance.model.cashflow.CashflowPriority;
import ch.horizon.finance.model.cashflow.CashflowSource;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.StreamCategory;
import ch.horizon.finance.model.pension.RetirementScalingMode;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.portfolio.InvestmentProfile;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.strategy.TimingTriggerType;
import ch.horizon.finance.model.tax.TaxContext;
import ch.horizon.finance.model.util.ProjectionPersonaResolver;
import ch.horizon.finance.repository.tax.TaxContextJpaRepository;
import ch.horizon.finance.service.cashflow.CashflowOrchestratorService;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.strategy.LifecycleEngineService;
import ch.horizon.finance.service.strategy.RegulatoryParameterProvider;

import jakarta.persistence.criteria.JoinType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.stereotype.Service;

/**
 * Factory responsible for assembling the deeply decoupled simulation input from a persistent Projection
 * aggregate root. Extracting this to an orchestrator service prevents the Domain model from executing
 * heavy, bloated DTO mapping logic and maintains strict adherence to the Single Responsibility Principle.
 */
@Service
public class SimulationInputFactory {

    /**
     * Supplies the template member list, which is a mutable list that createSimulationInput later
     * edits in place with set().
     */
    private final SimulationMemberFactory memberFactory;
    private final CashflowOrchestratorService cashflowOrchestratorService;
    private final RecurringStreamService recurringStreamService;
    private final FinancialGoalService financialGoalService;
    private final EmploymentIncomeService employmentIncomeService;
    private final LifecycleEngineService lifecycleEngineService;
    private final RegulatoryParameterProvider regulatoryParameterProvider;
    private final TenantProvider tenantProvider;
    /**
     * Queried with a criteria specification rather than a projection id, because tax contexts
     * belong to personas and not to the projection.
     */
    private final TaxContextJpaRepository taxContextRepository;

    public SimulationInputFactory(SimulationMemberFactory memberFactory,
                                  CashflowOrchestratorService cashflowOrchestratorService,
                                  RecurringStreamService recurringStreamService,
                                  FinancialGoalService financialGoalService,
                                  EmploymentIncomeService employmentIncomeService,
                                  LifecycleEngineService lifecycleEngineService,
                                  RegulatoryParameterProvider regulatoryParameterProvider,
                                  TenantProvider tenantProvider,
                                  TaxContextJpaRepository taxContextRepository) {
        this.memberFactory = memberFactory;
        this.cashflowOrchestratorService = cashflowOrchestratorService;
        this.recurringStreamService = recurringStreamService;
        this.financialGoalService = financialGoalService;
        this.employmentIncomeService = employmentIncomeService;
        this.lifecycleEngineService = lifecycleEngineService;
        this.regulatoryParameterProvider = regulatoryParameterProvider;
        this.tenantProvider = tenantProvider;
        this.taxContextRepository = taxContextRepository;
    }

    /**
     * Transforms a structurally rich Aggregate Root into a flat, deterministic Immutable Input.
     */
    public SimulationInput createSimulationInput(Projection projection) {
        // Built first because the pipeline assembly receives these original member objects. The
        // return-shift loop further down replaces them in this same list afterwards.
        List<SimulationMember> templateMembers = memberFactory.createMembers(projection, projection.getScenario());

        // --- UNIFIED DATA HYDRATION ---
        // We hydrate persistent child entities from their respective services.
        // Transient projections skip all repository lookups.
        boolean transientProjection = projection.isTransient();

        // Stays null for transient projections, and also when the provider has no current tenant.
        Long tenantId = transientProjection ? null : tenantProvider.getCurrentTenantId().orElse(null);

        // Each lookup is scoped by projection id and tenant; a transient projection gets empty
        // lists, so its pipeline starts without persisted cashflows.
        List<EmploymentIncome> incomes = transientProjection ? List.of() : employmentIncomeService.findAllByProjection(projection.getId(), tenantId);
        List<RecurringStream> streams = transientProjection ? List.of() : recurringStreamService.findAllByProjection(projection.getId(), tenantId);
        List<FinancialGoal> goals = transientProjection ? List.of() : financialGoalService.findAllByProjection(projection.getId(), tenantId);


        // --- TAX HYDRATION ---
        // We fetch all tax contexts for all involved personas in this projection.
        List<TaxContext> allTaxContexts = transientProjection ? List.of() : taxContextRepository.findAllBy((Specification<TaxContext> & Serializable) (root, query, cb) -> {
            // A fetch join is only valid when the query selects the entity itself, so it is
            // skipped for other result types such as a count. For entity queries it loads each
            // context's persona in the same query.
            if (query.getResultType().equals(TaxContext.class)) {
                root.fetch("persona", JoinType.LEFT);
            }
            // Keeps only contexts whose persona is one of the projection's involved personas.
            return root.get("persona").in(projection.getInvolvedPersonas());
        });

        // Group by persona
        Map<Long, List<SimulatedTaxContext>> taxTimelines = new HashMap<>();
        // Groups contexts by persona id in the order the repository returns them, with no sorting
        // here. Example: two contexts for persona 7 yield the key 7 mapped to a two-entry list.
        for (TaxContext tc : allTaxContexts) {
            taxTimelines.computeIfAbsent(tc.getPersona().getId(), k -> new ArrayList<>())
                    .add(new SimulatedTaxContext(
                            tc.getValidFrom(),
                            tc.getTaxData().getCanton(),
                            tc.getTaxData().getTaxMultiplierCanton(),
                            tc.getTaxData().getTaxMultiplierMunicipality(),
                            tc.getTaxData().getZipCode(),
                            tc.getTaxData().getBfsNumber(),
                            tc.getTaxData().getConfessionType()
                    ));
        }

        // --- ENTITY HYDRATION ---
        // Merge persistent entities into the raw source list.
        List<CashflowSource> rawCashflows = new ArrayList<>();
        // The source order handed to the orchestrator is incomes first, then streams, then goals.
        rawCashflows.addAll(incomes);
        rawCashflows.addAll(streams);
        rawCashflows.addAll(goals);

        // --- PERSONA FULL HYDRATION ---
        // Cashflow definitions get the full Persona entities from the aggregate root,
        // replacing the personas they were loaded with.
        Map<Long, Persona> personaMap = new HashMap<>();
        // Keyed by id; if two involved personas share an id, the later one wins.
        for (Persona p : projection.getInvolvedPersonas()) {
            personaMap.put(p.getId(), p);
        }

        // Only sources that are BaseEntityAuditSecurity are touched. A definition gets the
        // aggregate's persona only when the source has a persona whose id is in the map and the
        // definition is non-null. Any other source keeps the persona it was loaded with.
        rawCashflows.stream()
                .filter(cf -> cf instanceof BaseEntityAuditSecurity)
                .forEach(cf -> {
                    if (cf.getPersona() != null && personaMap.containsKey(cf.getPersona().getId())) {
                        if (cf.getDefinition() != null) {
                            cf.getDefinition().setPersona(personaMap.get(cf.getPersona().getId()));
                        }
                    }
                });

        // --- PIPELINE ASSEMBLY ---
        List<SimulatedCashflow> pipeline = cashflowOrchestratorService.buildPipelineFromSources(rawCashflows, templateMembers);

        // 2. WHAT-IF SAVING RATE (Decision Support)
        if (projection.getWhatIfSavingRate() != null && projection.getWhatIfSavingRate().signum() > 0) {
            // Added only for a strictly positive what-if rate; null, zero or negative adds
            // nothing. It is appended after pipeline assembly and uses the fixed id -999. It is a
            // flat INFLOW of the what-if amount starting at the simulation start, with no end
            // date.
            pipeline.add(new SimulatedIncome(
                    -999L,
                    "What-If Sparquote",
                    "CHF",
                    null,
                    new SimulatedTiming(TimingTriggerType.DATE, projection.getSimulationStart(), null, TimingTriggerType.DATE, null, null, false, false, RetirementScalingMode.NONE),
                    projection.getWhatIfSavingRate(),
                    new SimulatedEscalation(false, BigDecimal.ZERO), // Default to flat for What-If
                    CashflowPriority.INFLOW,
                    0,
                    StreamCategory.OTHER,
                    null,
                    true,
                    false,
                    false,
                    RetirementScalingMode.NONE,
                    null,
                    false,
                    null
            ));
        }

        // 3. LIFECYCLE STATIC EVENTS
        List<LifecycleEvent> timeline = lifecycleEngineService.generateStaticEvents(projection);

        // 4. SCENARIO & PROJECTION METADATA
        SimulatedScenario scenario = new SimulatedScenario(
            projection.getScenario().getId(),
            projection.getScenario().getName(),
            projection.getScenario().getGlobalInflationRate(),
            projection.getScenario().getCashInterestRate(),
            projection.getScenario().getDebitInterestRate(),
            projection.getScenario().getCurrency(),
            projection.getScenario().getFxSpread()
        );

        // Dereferenced without a null check, so a projection must carry withdrawal parameters.
        var wp = projection.getWithdrawalParameters();
        SimulatedWithdrawalParameters simWp = new SimulatedWithdrawalParameters(
                wp.getStrategy(),
                wp.getTargetSwrRate(),
                wp.getMinimumCashBuffer(),
                wp.isInvestSurplus(),
                wp.getRebalancingTolerance()
        );

        // May be null; the regulatory year lookup below falls back to the current year in that
        // case.
        LocalDate start = projection.getSimulationStart();

        // A missing target year is passed as 0. The household context is built here and built
        // again for SimulationInput, giving two separate instances from the same data.
        SimulatedProjection simProjection = new SimulatedProjection(
                projection.getId(),
                projection.getName(),
                projection.getTargetYear() != null ? projection.getTargetYear() : 0,
                start,
            simWp,
            projection.isInflationAdjustedOutput(),
            buildHouseholdContext(projection)
        );

        // --- ASSETS ---
        List<SimulatedTargetAllocation> targetAllocations = projection.getTargetAllocations().stream()
            .map(ta -> new SimulatedTargetAllocation(ta.getAssetClass(), ta.getTargetPercentage()))
            .toList();

        // Unlike the member personas, these take the retirement age from ProjectionPersonaResolver
        // and carry the grouped tax timeline. Personas without tax contexts get an empty list.
        List<SimulatedPersona> involvedPersonas = projection.getInvolvedPersonas().stream()
                .map(p -> {
                // Resolved per projection and persona, so the same persona can retire at different
                // ages in different projections.
                Integer retirementAge = ProjectionPersonaResolver.retirementAge(projection, p);
                return new SimulatedPersona(
                    p.getId(),
                    p.getFirstName(),
                        p.getBirthDate(),
                        retirementAge,
                    p.getGender(),
                    p.getCivilStatus(),
                        p.getTaxMultiplier(),
                        taxTimelines.getOrDefault(p.getId(), new ArrayList<>())
                    );
                }).toList();

        // Each ProjectionRealEstate becomes one record keyed by the projection link's id. The
        // owner must be set, because its id is read without a null check.
        List<SimulatedRealEstate> realEstates = projection.getRealEstates().stream()
                .map(pre -> {
                    // Market value always follows inflation with zero extra growth, whatever the
                    // property defines.
                    SimulatedEscalation valueEsc = new SimulatedEscalation(true, BigDecimal.ZERO);
                    // Imputed rental escalation is copied from the property's own settings, unlike
                    // the fixed value escalation above.
                    SimulatedEscalation rentalEsc = new SimulatedEscalation(
                            pre.getRealEstate().getImputedRentalEscalation().isInflationLinked(),
                            pre.getRealEstate().getImputedRentalEscalation().getGrowthRate()
                    );

                    // The reinvestment portfolio id is null when none is linked.
                    return new SimulatedRealEstate(
                            pre.getId(),
                            pre.getRealEstate().getName(),
                            pre.getRealEstate().getOwner().getId(),
                            pre.getPlannedSaleAge(),
                            pre.getRealEstate().getMaintenanceCostRate(),
                            pre.getRealEstate().getAmortizationRate(),
                            pre.getRealEstate().getMarketValue(),
                            pre.getRealEstate().getPurchaseDate(),
                            pre.getRealEstate().getPurchasePrice(),
                            pre.getRealEstate().getMortgageInterestRate(),
                            pre.getRealEstate().getImputedRentalValue(),
                            pre.getReinvestmentPortfolio() != null ? pre.getReinvestmentPortfolio().getId() : null,
                            valueEsc,
                            rentalEsc
                    );
                }).toList();

        // --- ALTERNATIVE MARKET OVERRIDE (What-If) ---
        // If a what-if return rate is provided, it is added to the expected return of every portfolio in the template.
        // This replaces the members in the template list with new records.
        BigDecimal returnShift = projection.getWhatIfReturnRate() != null ? projection.getWhatIfReturnRate() : BigDecimal.ZERO;

        // Replacing elements with set() changes no list structure, so editing the list while
        // iterating over it does not break the loop.
        for (SimulationMember m : templateMembers) {
            // Members without a config are left in the list unchanged.
            if (m.getConfig() != null) {
                // Fetch and propagate the effective investment profile metadata
                ProjectionPortfolio pp = projection.getMembers().stream()
                        .filter(member -> member.getId().equals(m.getId()))
                        .findFirst().orElse(null);

                // Profile metadata comes from the ProjectionPortfolio with the same id. With no
                // match, a member with a target portfolio gets a new InvestmentProfile. Mortgage
                // members from SimulationMemberFactory have no target portfolio, so their profile
                // is null and the five profile fields below become null.
                InvestmentProfile effectiveProfile = (pp != null) ? pp.getEffectiveInvestmentProfile() :
                        (m.getTargetPortfolio() != null ? new InvestmentProfile() : null); // Fallback for mocks

                // Adds the shift in the same units as expectedReturn. Example: 4.5 plus a what-if
                // of 1.0 gives 5.5. With no what-if rate the shift is zero, but a new config is
                // still built to carry the profile metadata.
                BigDecimal newReturn = m.getConfig().expectedReturn().add(returnShift);

                // Create a new immutable snapshot for this member with the shifted return AND the best available metadata
                SimulatedPortfolioConfig oldC = m.getPortfolioConfig();

                // Copies every field of the old config except the expected return and the five
                // trailing profile fields.
                SimulatedPortfolioConfig newC = new SimulatedPortfolioConfig(
                        oldC.id(),
                        oldC.label(),
                        oldC.personaId(),
                        newReturn,
                        oldC.volatility(),
                        oldC.dividendYield(),
                        oldC.modifiedDuration(),
                        oldC.annualFeeRate(),
                        oldC.liquidationFee(),
                        oldC.conversionRate(),
                        oldC.currency(),
                        oldC.taxClassification(),
                        oldC.withdrawalPriority(),
                        oldC.investmentPriority(),
                        oldC.is1ePlan(),
                        oldC.earliestWithdrawalAge(),
                        oldC.plannedLiquidationAge(),
                        oldC.realEstateFraction(),
                        oldC.assetAllocation(),
                        (effectiveProfile != null) ? effectiveProfile.getRiskRating() : null,
                        (effectiveProfile != null) ? effectiveProfile.getInvestmentRegion() : null,
                        (effectiveProfile != null) ? effectiveProfile.getEsgClassification() : null,
                        (effectiveProfile != null) ? effectiveProfile.getInvestmentStrategy() : null,
                        (effectiveProfile != null) ? effectiveProfile.getLiquidityProfile() : null
                );

                // Update the member in the list with the new calculated config
                SimulationMemberConfig memberConfig = new SimulationMemberConfig(m.getId(), m.getLabel(), m.getTargetPortfolio(), m.getPersona(), newC);
                // Puts the new member at the old member's position and keeps its balance. indexOf
                // finds m because m was taken from this same list.
                templateMembers.set(templateMembers.indexOf(m), new SimulationMember(memberConfig, m.getBalance()));
            }
        }

        // --- REGULATORY PARAMETERS ---
        // Load year-specific Swiss regulatory parameters for this projection's start year (current year if no start is set).
        SwissRegulatoryParameters regulatoryParameters;
        // Transient projections use the static baseline, so no provider lookup happens.
        if (transientProjection) {
            // Use static baseline for mock/hypothetical projections to avoid persistence dependencies
            regulatoryParameters = SwissRegulatoryParameters.currentBaseline();
        } else {
            // The parameter year is the simulation start year, or the current year when no start
            // is set.
            regulatoryParameters = regulatoryParameterProvider.getParametersForYear(
                    start != null ? start.getYear() : java.time.LocalDate.now().getYear()
            );
        }

        // --- PRECALCULATE RATES FOR HOT PATH ---
        // Use canonical FinanceMathUtil to handle compound interest correctly.
        // Directly dividing by 12 (linear decomposition) is mathematically incorrect for annual rates.
        // We use the static helpers to ensure consistency with the rest of the system.

        // 1. Inflation
        BigDecimal inflationRate = percentToFactor(scenario.globalInflationRate());
        // The scenario percentage is converted to a factor first, and that factor is then turned
        // into a monthly rate.
        BigDecimal monthlyInflation = calculateGeometricMonthlyRate(inflationRate);

        // 2. Cash Interest (Can be negative)
        BigDecimal cashRate = percentToFactor(scenario.cashInterestRate());
        // A negative annual cash rate gives a negative monthly rate, which is carried into the
        // precalculated rates.
        BigDecimal monthlyCashRate = calculateGeometricMonthlyRate(cashRate);

        // 3. Debit Interest
        BigDecimal debitRate = (scenario.debitInterestRate() != null)
                ? percentToFactor(scenario.debitInterestRate())
                : new BigDecimal("0.09"); // Default when the scenario has no debit rate
        // The 0.09 fallback is already a factor, so it skips percentToFactor, unlike scenario
        // values.
        BigDecimal monthlyDebitRate = calculateGeometricMonthlyRate(debitRate);

        // 4. Portfolio-specific rates (Fees and Dividend Yields)
        Map<Long, BigDecimal> monthlyFeeRates = new HashMap<>();
        // Both maps are keyed by member id and hold entries only for positive rates. A missing key
        // means no fee or no dividend for that member.
        Map<Long, BigDecimal> monthlyDivRates = new HashMap<>();

        // Reads the members after the return-shift replacement. The fee comes from the config and
        // the dividend yield from the member.
        for (SimulationMember m : templateMembers) {
            BigDecimal annualFee = m.getConfig().annualFeeRate();
            if (annualFee != null && annualFee.signum() > 0) {
                monthlyFeeRates.put(m.getId(), calculateGeometricMonthlyRate(percentToFactor(annualFee)));
            }

            BigDecimal divYield = m.getDividendYield();
            if (divYield != null && divYield.signum() > 0) {
                monthlyDivRates.put(m.getId(), calculateGeometricMonthlyRate(percentToFactor(divYield)));
            }
        }

        // Argument order is cash, debit, inflation, then the fee and dividend maps.
        SimulationInput.PrecalculatedRates precalc = new SimulationInput.PrecalculatedRates(
                monthlyCashRate, monthlyDebitRate, monthlyInflation, monthlyFeeRates, monthlyDivRates
        );

        // The inputs are fixed here. The member list is the one edited in place above, and the
        // pipeline may include the what-if income.
        return new SimulationInput(
                simProjection,
                scenario,
                involvedPersonas,
                targetAllocations,
                realEstates,
                timeline,
                pipeline,
                templateMembers,
                regulatoryParameters,
            precalc,
            buildHouseholdContext(projection)
        );
    }

    /**
     * Collects the primary persona id, the primary cash member id, the involved persona ids and a
     * label. The null checks below let a null projection yield empty ids.
     */
    private HouseholdContext buildHouseholdContext(Projection projection) {
        Long primaryPersonaId = ProjectionPersonaResolver.primaryPersonaId(projection);
        // Null when no primary cash member is set.
        Long primaryCashMemberId = projection != null && projection.getPrimaryCashMember() != null
                ? projection.getPrimaryCashMember().getId()
                : null;
        // Ids follow the order of the projection's involved personas.
        List<Long> personaIds = projection != null
                ? projection.getInvolvedPersonas().stream().map(AbstractBaseEntity::getId).toList()
                : List.of();
        // A projection without a name is labelled "Haushalt".
        String label = projection != null && projection.getName() != null ? projection.getName() : "Haushalt";

        return new HouseholdContext(primaryPersonaId, primaryCashMemberId, personaIds, label);
    }
}
