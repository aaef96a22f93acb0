/*
 * Builds the report metrics for a projection from its stored data and, when one is given, the last
 * simulation result. The public entry point runs inside a read-only transaction: loadReportData
 * reloads the projection by id and fetches its streams, incomes and goals, then derives expenses,
 * capital and tax totals into a ReportData record. buildMetrics turns that record into
 * SimulationReportMetrics. Annual retirement expenses are preferably observed from the first full
 * simulated retirement year; only when that cannot be done are they estimated from recurring
 * amounts plus reserve rates taken from the retirement assumptions.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.cashflow.EmploymentIncome;
import ch.horizon.finance.model.cashflow.RecurringStream;
import ch.horizon.finance.model.cashflow.RecurringStreamType;
import ch.horizon.finance.model.persona.Persona;
import ch.horizon.finance.model.plan.FinancialGoal;
import ch.horizon.finance.model.plan.FinancialGoalType;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.projection.ProjectionPortfolio;
import ch.horizon.finance.model.projection.ProjectionRealEstate;
import ch.horizon.finance.model.util.ProjectionPersonaResolver;
import ch.horizon.finance.model.util.RetirementAssumptionProvider;
import ch.horizon.finance.model.util.RetirementAssumptions;
import ch.horizon.finance.service.cashflow.EmploymentIncomeService;
import ch.horizon.finance.service.cashflow.RecurringStreamService;
import ch.horizon.finance.service.plan.FinancialGoalService;
import ch.horizon.finance.service.projection.ProjectionService;

import jakarta.persistence.EntityNotFoundException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.Period;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Aggregates domain data into a normalized report payload.
 */
@Service
public class SimulationReportDataService {

    /**
     * Fallback age used when a persona has no birth date. resolveFailureAge also returns it
     * whenever no failure is reported or no primary persona exists.
     */
    private static final int DEFAULT_PERSONA_AGE = 40;
    /**
     * Horizon returned only when there is no target year, no primary persona and no involved
     * persona at all.
     */
    private static final int DEFAULT_PLANNING_HORIZON = 30;
    /**
     * Divisor that turns annual expenses into required capital, e.g. 70,000 / 0.035 = 2,000,000.
     */
    private static final BigDecimal TARGET_SWR_FACTOR = new BigDecimal("0.035");

    /**
     * Used only to build the PlanningCurrencyValuation that converts observed journal and
     * transaction amounts.
     */
    private final FxEngine fxEngine;
    private final RecurringStreamService recurringStreamService;
    private final EmploymentIncomeService employmentIncomeService;
    private final FinancialGoalService financialGoalService;
    private final ProjectionService projectionService;
    private final RetirementAssumptionProvider retirementAssumptionProvider;

    /**
     * All collaborators are supplied through this constructor; the parameter order differs from
     * the field order, which is harmless because each field is assigned by name.
     */
    @Autowired
    public SimulationReportDataService(
            RecurringStreamService recurringStreamService,
            EmploymentIncomeService employmentIncomeService,
            FinancialGoalService financialGoalService,
            ProjectionService projectionService,
            RetirementAssumptionProvider retirementAssumptionProvider,
            FxEngine fxEngine) {
        this.fxEngine = fxEngine;
        this.recurringStreamService = recurringStreamService;
        this.employmentIncomeService = employmentIncomeService;
        this.financialGoalService = financialGoalService;
        this.projectionService = projectionService;
        this.retirementAssumptionProvider = retirementAssumptionProvider;
    }

    /**
     * @param detachedProjection the detached root entity
     * @param lastResult the simulation outcome
     * @return aggregated metrics
     */
    @Transactional(readOnly = true)
    public SimulationReportMetrics generateMetrics(Projection detachedProjection, SimulationResult lastResult) {
        // Loading finishes completely before metrics are built, and both steps share the same
        // read-only transaction.
        return this.buildMetrics(loadReportData(detachedProjection, lastResult));
    }

    /**
     * Fails fast on a null projection; every other step below relies on the reloaded entity.
     */
    private ReportData loadReportData(Projection detachedProjection, SimulationResult lastResult) {
        if (detachedProjection == null) {
            throw new IllegalArgumentException("Projection must not be null for report generation.");
        }

        // The passed instance only supplies the id here and the what-if retirement age below; all
        // other values come from the freshly loaded entity. An unknown id ends report generation
        // with EntityNotFoundException.
        Projection projection = this.projectionService.getEntity(detachedProjection.getId())
                .orElseThrow(() -> new EntityNotFoundException(
                        "Projection not found with id: " + detachedProjection.getId()));

        // All three lists are fetched by the id of the reloaded projection, so they describe the
        // same persisted state.
        List<RecurringStream> streams = recurringStreamService.findAllByProjection(projection.getId());
        List<EmploymentIncome> incomes = employmentIncomeService.findAllByProjection(projection.getId());
        List<FinancialGoal> goals = this.financialGoalService.findAllByProjection(projection.getId());

        // Sum of resolveInitialBalance over the projection's portfolio members.
        BigDecimal initialAssets = this.calculateInitialAssets(projection);

        // Observed expenses win whenever the simulation covers a full retirement year. The
        // estimate is computed lazily, only when the Optional is empty. On the observed path the
        // four reserve components are zero and the total is the observed figure.
        RetirementExpenseComponents expenseComponents =
                this.observedRetirementExpenses(projection, lastResult,
                                detachedProjection.getWhatIfRetirementAge())
                        .orElseGet(() -> this.calculateAnnualRetirementExpenseComponents(streams, goals,
                                projection, this.retirementAssumptionProvider.getRetirementAssumptions()));
        BigDecimal annualExpenses = expenseComponents.totalAnnualExpenses();
        // Both derived figures return zero for non-positive expenses, and the withdrawal rate also
        // does so when assets are not positive.
        BigDecimal requiredCapital = this.calculateRequiredCapital(annualExpenses);
        BigDecimal currentWithdrawalRate = this.calculateCurrentWithdrawalRate(annualExpenses, initialAssets);
        // Tax totals come from the result alone, independent of which expense path was taken.
        TaxTotals totals = this.calculateTaxTotals(lastResult);
        RetirementAssumptions assumptions = this.retirementAssumptionProvider.getRetirementAssumptions();

        return new ReportData(projection, streams, incomes, goals, initialAssets,
                annualExpenses, expenseComponents.monthlyBaseExpenses(),
                expenseComponents.healthInsuranceReserve(), expenseComponents.maintenanceReserve(),
                expenseComponents.replacementReserve(), expenseComponents.mortgageInterestReserve(),
                requiredCapital, currentWithdrawalRate, totals.totalTaxes(), totals.totalIncomeTaxes(),
                totals.totalWealthTaxes(), totals.totalCapitalTaxes(), totals.total3a(), totals.totalBvg(),
                assumptions, lastResult);
    }

    /**
     * Derives annual expenses from the first full simulated year after the last persona retires,
     * deflated by the cumulative inflation factor. Empty if that year cannot be observed completely.
     */
    private Optional<RetirementExpenseComponents> observedRetirementExpenses(Projection projection,
            SimulationResult result, Integer temporaryRetirementAge) {
        // Nothing can be observed without snapshots, and without personas there is no retirement
        // date to anchor the window.
        if (result == null || result.getSnapshots().isEmpty() || projection.getInvolvedPersonas().isEmpty()) {
            return Optional.empty();
        }

        // Seeding with the simulation start means a retirement date before the start is replaced
        // by the start. The loop then keeps the latest retirement date across all personas.
        LocalDate retired = projection.getSimulationStart();
        for (Persona persona : projection.getInvolvedPersonas()) {
            Integer retirementAge = ProjectionPersonaResolver.retirementAge(
                    projection, persona, temporaryRetirementAge);
            // A single persona with no birth date or no resolvable retirement age makes the
            // retirement year unknowable, so observation is abandoned.
            if (persona.getBirthDate() == null || retirementAge == null) {
                return Optional.empty();
            }
            LocalDate date = persona.getBirthDate().plusYears(retirementAge);
            // When the simulation start is null, the first persona's date initialises the value.
            if (retired == null || date.isAfter(retired)) {
                retired = date;
            }
        }
        // Only reached when the seed was null and no persona replaced it.
        if (retired == null) {
            return Optional.empty();
        }

        // The window starts on the first day of the month after retirement and lasts one year,
        // e.g. retirement 2040-03-15 gives [2040-04-01, 2041-04-01).
        LocalDate start = retired.withDayOfMonth(1).plusMonths(1);
        LocalDate end = start.plusYears(1);
        // Snapshots with a null date are dropped; the end bound is exclusive.
        List<SimulationSnapshot> months = result.getSnapshots().stream()
                .filter(snapshot -> snapshot.getDate() != null && !snapshot.getDate().isBefore(start)
                        && snapshot.getDate().isBefore(end))
                .toList();
        // The window must cover 12 distinct calendar months, and every snapshot in it must carry
        // at least one journal entry or transaction. Several snapshots in the same month still
        // pass and are all summed.
        if (months.stream().map(snapshot -> snapshot.getDate().withDayOfMonth(1)).distinct().count() != 12
                || months.stream().anyMatch(snapshot -> snapshot.getJournalEntries().isEmpty()
                        && snapshot.getTransactions().isEmpty())) {
            return Optional.empty();
        }

        // Converts each amount into the planning currency using its portfolio and the snapshot
        // date.
        PlanningCurrencyValuation valuation = new PlanningCurrencyValuation(projection, this.fxEngine);
        BigDecimal annual = BigDecimal.ZERO;
        for (SimulationSnapshot month : months) {
            // Each month is deflated by its own factor, so a missing or non-positive factor
            // invalidates the whole year.
            BigDecimal factor = month.getCumulativeInflationFactor();
            if (factor == null || factor.signum() <= 0) {
                return Optional.empty();
            }
            // Because && binds tighter than ||, the message-key test applies only to FISCAL_TAX
            // entries; the other three types count regardless of key. Only negative net amounts
            // contribute, converted and negated into positive costs. Positive or null amounts add
            // zero.
            BigDecimal expenses = month.getJournalEntries().stream()
                    .filter(entry -> entry.type() == JournalTransactionType.CASHFLOW_EXPENSE
                            || entry.type() == JournalTransactionType.DEBIT_INTEREST
                            || entry.type() == JournalTransactionType.GOAL_EXECUTION
                            || entry.type() == JournalTransactionType.FISCAL_TAX
                                    && ("journal.fiscal.tax.income".equals(entry.messageKey())
                                    || "journal.fiscal.tax.wealth".equals(entry.messageKey())
                                    || "journal.fiscal.ahv.contribution".equals(entry.messageKey())))
                    .map(entry -> entry.netAmount() != null && entry.netAmount().signum() < 0
                            ? valuation.value(entry.netAmount(), entry.portfolioId(), month.getDate()).negate()
                            : BigDecimal.ZERO)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // min(ZERO) keeps only outflows from FEE and INTEREST transactions, so positive
            // interest adds zero; the negation turns costs positive.
            BigDecimal transactionCosts = month.getTransactions().stream()
                    .filter(transaction -> transaction.type() == SimulatedTransactionType.FEE
                            || transaction.type() == SimulatedTransactionType.INTEREST)
                    .map(transaction -> valuation.value(transaction.amount().min(BigDecimal.ZERO),
                            transaction.portfolioId(), month.getDate()).negate())
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            // Deflation at scale 10 keeps rounding error small before the final rounding, e.g.
            // 5,000 of costs at factor 1.25 adds 4,000.
            annual = annual.add(expenses.add(transactionCosts)
                    .divide(factor, 10, RoundingMode.HALF_UP));
        }
        // The annual total is rounded to cents, and the monthly base is that total divided by 12,
        // e.g. 48,000.00 gives 4,000.00.
        annual = annual.setScale(2, RoundingMode.HALF_UP);
        return Optional.of(new RetirementExpenseComponents(
                annual.divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_UP),
                BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, annual));
    }

    /**
     * Last snapshot net worth minus deferred tax liability, expressed in real terms unless the
     * projection already outputs inflation-adjusted values. Example: 1,200,000 − 200,000 =
     * 1,000,000, divided by factor 1.25 gives 800,000. Without snapshots it falls back to the
     * health end net worth, and without a result it returns zero.
     */
    private BigDecimal realEndWealth(Projection projection, SimulationResult result) {
        if (result == null) {
            return BigDecimal.ZERO;
        }
        if (result.getSnapshots().isEmpty()) {
            return result.getHealth() != null ? nullSafe(result.getHealth().getEndNetWorth()) : BigDecimal.ZERO;
        }
        SimulationSnapshot last = result.getSnapshots().getLast();
        BigDecimal wealth = nullSafe(last.getTotalNetWorth())
                .subtract(nullSafe(last.getTotalDeferredTaxLiability()));
        BigDecimal factor = last.getCumulativeInflationFactor();
        return !projection.isInflationAdjustedOutput() && factor != null && factor.signum() > 0
                ? wealth.divide(factor, 2, RoundingMode.HALF_UP)
                : wealth;
    }

    /**
     * Estimate path: goal and stream amounts are treated as monthly and multiplied by 12. The four
     * reserves are already annual and are added on top.
     */
    private RetirementExpenseComponents calculateAnnualRetirementExpenseComponents(
            List<RecurringStream> streams, List<FinancialGoal> goals, Projection projection,
            RetirementAssumptions assumptions) {
        BigDecimal monthlyGoals = sumRetirementExpenseGoals(goals);
        BigDecimal monthlyStreams = sumRetirementExpenseStreams(streams);

        BigDecimal monthlyBaseExpenses = monthlyGoals.add(monthlyStreams);
        BigDecimal healthInsuranceReserve = estimateHealthInsuranceReserve(projection, assumptions);
        BigDecimal maintenanceReserve = estimateMaintenanceReserve(projection, assumptions);
        BigDecimal replacementReserve = estimateReplacementReserve(streams, goals, assumptions);
        BigDecimal mortgageInterestReserve = estimateMortgageInterestReserve(projection, assumptions);

        BigDecimal annualBaseExpenses = monthlyBaseExpenses.multiply(BigDecimal.valueOf(12));
        BigDecimal totalAnnualExpenses = annualBaseExpenses
                .add(healthInsuranceReserve)
                .add(maintenanceReserve)
                .add(replacementReserve)
                .add(mortgageInterestReserve);

        return new RetirementExpenseComponents(
                monthlyBaseExpenses,
                healthInsuranceReserve,
                maintenanceReserve,
                replacementReserve,
                mortgageInterestReserve,
                totalAnnualExpenses);
    }

    /**
     * Counts only EXPENSE goals whose timing is active after retirement; null goals or timing are
     * skipped and a null amount adds zero.
     */
    private BigDecimal sumRetirementExpenseGoals(List<FinancialGoal> goals) {
        BigDecimal sum = BigDecimal.ZERO;
        for (FinancialGoal goal : goals) {
            if (goal != null
                    && goal.getGoalType() == FinancialGoalType.EXPENSE
                    && goal.getTiming() != null
                    && goal.getTiming().isActiveAfterRetirement()) {
                sum = sum.add(nullSafe(goal.getAmount()));
            }
        }
        return sum;
    }

    /**
     * Same rule as for goals, applied to recurring streams of type EXPENSE.
     */
    private BigDecimal sumRetirementExpenseStreams(List<RecurringStream> streams) {
        BigDecimal sum = BigDecimal.ZERO;
        for (RecurringStream stream : streams) {
            if (stream != null
                    && stream.getType() == RecurringStreamType.EXPENSE
                    && stream.getTiming() != null
                    && stream.getTiming().isActiveAfterRetirement()) {
                sum = sum.add(nullSafe(stream.getAmount()));
            }
        }
        return sum;
    }

    /**
     * Monthly premium per persona × personas × 12, e.g. 500 × 2 × 12 = 12,000 per year. No
     * personas gives zero.
     */
    private BigDecimal estimateHealthInsuranceReserve(Projection projection, RetirementAssumptions assumptions) {
        if (projection == null || projection.getInvolvedPersonas() == null ||
                projection.getInvolvedPersonas().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return assumptions.healthInsuranceMonthlyChf()
                .multiply(BigDecimal.valueOf(projection.getInvolvedPersonas().size()))
                .multiply(BigDecimal.valueOf(12));
    }

    /**
     * Each property contributes its market value times the maintenance rate; entries with no
     * property or no market value are skipped.
     */
    private BigDecimal estimateMaintenanceReserve(Projection projection, RetirementAssumptions assumptions) {
        if (projection == null || projection.getRealEstates() == null || projection.getRealEstates().isEmpty()) {
            return BigDecimal.ZERO;
        }

        BigDecimal reserve = BigDecimal.ZERO;
        for (ProjectionRealEstate pre : projection.getRealEstates()) {
            if (pre == null || pre.getRealEstate() == null || pre.getRealEstate().getMarketValue() == null) {
                continue;
            }
            reserve = reserve.add(pre.getRealEstate().getMarketValue()
                    .multiply(assumptions.maintenanceReserveRate()));
        }
        return reserve;
    }

    /**
     * The summed value is the same monthly base as in calculateAnnualRetirementExpenseComponents.
     * It is annualised by ×12 before the rate applies, e.g. 4,000 × 12 × 0.05 = 2,400.
     */
    private BigDecimal estimateReplacementReserve(
            List<RecurringStream> streams,
            List<FinancialGoal> goals,
            RetirementAssumptions assumptions) {
        BigDecimal annualLifestyle = sumRetirementExpenseStreams(streams)
                .add(sumRetirementExpenseGoals(goals));
        if (annualLifestyle.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        return annualLifestyle
                .multiply(BigDecimal.valueOf(12))
                .multiply(assumptions.replacementReserveRate());
    }

    /**
     * Only properties with a positive mortgage balance contribute balance × rate; an empty list
     * yields zero.
     */
    private BigDecimal estimateMortgageInterestReserve(Projection projection,
            RetirementAssumptions assumptions) {
        if (projection == null || projection.getRealEstates() == null) {
            return BigDecimal.ZERO;
        }

        BigDecimal reserve = BigDecimal.ZERO;
        for (ProjectionRealEstate pre : projection.getRealEstates()) {
            if (pre == null || pre.getRealEstate() == null || pre.getRealEstate().getMortgageAmount() == null) {
                continue;
            }
            BigDecimal balance = pre.getRealEstate().getMortgageAmount();
            if (balance.signum() <= 0) {
                continue;
            }
            reserve = reserve.add(balance.multiply(assumptions.mortgageInterestReserveRate()));
        }
        return reserve;
    }

    private BigDecimal calculateInitialAssets(Projection projection) {
        BigDecimal total = BigDecimal.ZERO;
        for (ProjectionPortfolio member : projection.getMembers()) {
            total = total.add(projection.resolveInitialBalance(member));
        }
        return total;
    }

    /**
     * Rounded to whole currency units.
     */
    private BigDecimal calculateRequiredCapital(BigDecimal annualExpenses) {
        return annualExpenses.signum() > 0
                ? annualExpenses.divide(TARGET_SWR_FACTOR, 0, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
    }

    /**
     * Expressed in percent with two decimals, e.g. 70,000 × 100 / 1,750,000 = 4.00.
     */
    private BigDecimal calculateCurrentWithdrawalRate(BigDecimal annualExpenses, BigDecimal initialAssets) {
        return annualExpenses.signum() > 0 && initialAssets.signum() > 0
                ? annualExpenses.multiply(BigDecimal.valueOf(100))
                .divide(initialAssets, 2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
    }

    /**
     * Sums every snapshot in the result; a null field in a snapshot counts as zero, and a missing
     * or empty result gives all zeros.
     */
    private TaxTotals calculateTaxTotals(SimulationResult lastResult) {
        if (lastResult == null || lastResult.getSnapshots() == null || lastResult.getSnapshots().isEmpty()) {
            return TaxTotals.zero();
        }

        BigDecimal totalTaxes = BigDecimal.ZERO;
        BigDecimal totalIncomeTaxes = BigDecimal.ZERO;
        BigDecimal totalWealthTaxes = BigDecimal.ZERO;
        BigDecimal totalCapitalTaxes = BigDecimal.ZERO;
        BigDecimal total3a = BigDecimal.ZERO;
        BigDecimal totalBvg = BigDecimal.ZERO;

        for (SimulationSnapshot snapshot : lastResult.getSnapshots()) {
            totalTaxes = totalTaxes.add(nullSafe(snapshot.getTaxesPaid()));
            totalIncomeTaxes = totalIncomeTaxes.add(nullSafe(snapshot.getIncomeTaxesPaid()));
            totalWealthTaxes = totalWealthTaxes.add(nullSafe(snapshot.getWealthTaxesPaid()));
            totalCapitalTaxes = totalCapitalTaxes.add(nullSafe(snapshot.getCapitalWithdrawalTaxesPaid()));
            total3a = total3a.add(nullSafe(snapshot.getPillar3aContributionsPaid()));
            totalBvg = totalBvg.add(nullSafe(snapshot.getBvgContributionsPaid()));
        }

        return new TaxTotals(totalTaxes, totalIncomeTaxes, totalWealthTaxes, totalCapitalTaxes, total3a, totalBvg);
    }

    /**
     * The valuation date feeds both the planning horizon and the failure-age fallback, so all
     * three must agree on the same reference point.
     */
    private SimulationReportMetrics buildMetrics(ReportData data) {
        LocalDate valuationDate = this.resolveValuationDate(data.projection, data.lastResult);
        int planningHorizonYears = this.calculatePlanningHorizonYears(data.projection, valuationDate);
        BigDecimal inflationExposure = this.calculateInflationExposure(data.projection, data.streams, planningHorizonYears);
        // One entry per target allocation, carrying the asset class name and its target
        // percentage.
        List<SimulationReportMetrics.AllocationMetric> allocationMetrics = data.projection.getTargetAllocations().stream()
                .map(t -> new SimulationReportMetrics.AllocationMetric(t.getAssetClass().name(), t.getTargetPercentage()))
                .toList();
        int failureAge = resolveFailureAge(data.projection, valuationDate, data.lastResult);

        // Scenario name defaults to "Standard" and inflation rate to zero without a scenario. The
        // income count adds employment incomes to INCOME-type streams. The coverage figure is real
        // end wealth divided by annual expenses, truncated to one decimal, e.g. 800,000 / 70,000 =
        // 11.4. It is zero unless both values are positive.
        return new SimulationReportMetrics(
                data.projection.getName(),
                data.projection.getScenario() != null ? data.projection.getScenario().getName() : "Standard",
                data.projection.getBaseCurrency().name(),
                data.lastResult != null && data.lastResult.getHealth() != null
                        && data.lastResult.getHealth().isSuccessful(),
                nullSafe(data.initialAssets),
                realEndWealth(data.projection, data.lastResult),
                data.projection.getMembers().size(),
                data.incomes.size() + (int) data.streams.stream()
                        .filter(stream -> stream.getType() == RecurringStreamType.INCOME)
                        .count(),
                data.goals.size(),
                data.projection.getInvolvedPersonas().size(),
                nullSafe(data.annualExpenses),
                nullSafe(data.requiredCapital),
                nullSafe(data.currentWithdrawalRate),
                realEndWealth(data.projection, data.lastResult).signum() > 0 && data.annualExpenses.signum() > 0
                        ? realEndWealth(data.projection, data.lastResult)
                        .divide(data.annualExpenses, 1, RoundingMode.DOWN)
                        : BigDecimal.ZERO,
                nullSafe(data.totalTaxes),
                nullSafe(data.totalIncomeTaxes),
                nullSafe(data.totalWealthTaxes),
                nullSafe(data.totalCapitalTaxes),
                nullSafe(data.total3a),
                nullSafe(data.totalBvg),
                data.projection.getScenario() != null ? nullSafe(data.projection.getScenario().getGlobalInflationRate()) : BigDecimal.ZERO,
                planningHorizonYears,
                inflationExposure,
                failureAge,
                allocationMetrics,
                data.retirementAssumptions);
    }

    /**
     * With a start and a target year, it counts whole years from the first of the start month to
     * December 1 of the target year, floored at zero. For example, 2025-06-15 to target 2055 gives
     * 30.
     */
    private int calculatePlanningHorizonYears(Projection projection, LocalDate valuationDate) {
        if (projection.getSimulationStart() != null && projection.getTargetYear() != null) {
            return (int) Math.max(0, ChronoUnit.YEARS.between(
                    projection.getSimulationStart().withDayOfMonth(1),
                    LocalDate.of(projection.getTargetYear(), 12, 1)));
        }

        // Otherwise it uses life expectancy minus the primary persona's age at the valuation date,
        // with age 40 assumed when no birth date is set.
        Persona primaryPersona = ProjectionPersonaResolver.primaryPersona(projection);
        if (primaryPersona != null) {
            return Math.max(0, projection.getLifeExpectancy() - (primaryPersona.getBirthDate() != null
                    ? Period.between(primaryPersona.getBirthDate(), valuationDate).getYears()
                    : DEFAULT_PERSONA_AGE));
        }

        // Without a primary persona, the largest remaining span across involved personas is used,
        // or 30 if there are none.
        return projection.getInvolvedPersonas().stream()
                .mapToInt(p -> projection.getLifeExpectancy() - (p.getBirthDate() != null
                        ? Period.between(p.getBirthDate(), valuationDate).getYears()
                        : DEFAULT_PERSONA_AGE))
                .max()
                .orElse(DEFAULT_PLANNING_HORIZON);
    }

    /**
     * Only an explicitly unsuccessful health result yields a computed age.
     */
    private int resolveFailureAge(Projection projection, LocalDate valuationDate, SimulationResult lastResult) {
        if (lastResult != null && lastResult.getHealth() != null && !lastResult.getHealth().isSuccessful()) {
            Persona primaryPersona = ProjectionPersonaResolver.primaryPersona(projection);
            if (primaryPersona == null) {
                return DEFAULT_PERSONA_AGE;
            }
            // Failure months are counted from the simulation start, or from the valuation date
            // when no start is set.
            LocalDate start = projection.getSimulationStart() != null
                    ? projection.getSimulationStart() : valuationDate;
            if (primaryPersona.getBirthDate() != null && lastResult.getHealth().getFailureMonth() != null) {
                // Exact age on the failure date. For example, born 1980-05-10 with a start in
                // 2025-03 and failure month 300 gives the date 2050-03-01 and age 69.
                return Math.max(0, Period.between(
                        primaryPersona.getBirthDate(),
                        start.withDayOfMonth(1).plusMonths(lastResult.getHealth().getFailureMonth())).getYears());
            }
            // Without a birth date, the default age plus whole years of the failure month is used,
            // e.g. 40 + 300/12 = 65.
            int baseAge = primaryPersona.getBirthDate() != null
                    ? Period.between(primaryPersona.getBirthDate(), start).getYears() : DEFAULT_PERSONA_AGE;
            int failureOffset = lastResult.getHealth().getFailureMonth() != null
                    ? lastResult.getHealth().getFailureMonth() / 12 : 0;
            return baseAge + failureOffset;
        }
        return DEFAULT_PERSONA_AGE;
    }

    /**
     * Exposure is reported only with a scenario and at least one stream whose escalation is not
     * inflation-linked.
     */
    private BigDecimal calculateInflationExposure(Projection projection, List<RecurringStream> streams,
            int planningHorizonYears) {
        if (projection.getScenario() == null
                || streams.stream().noneMatch(s -> s != null
                && s.getEscalation() != null
                && !s.getEscalation().isInflationLinked())) {
            return BigDecimal.ZERO;
        }
        return calculatePurchasingPowerLoss(
                nullSafe(projection.getScenario().getGlobalInflationRate()), planningHorizonYears);
    }

    /**
     * Share of purchasing power lost after compounding, in whole percent. For example, 2% over 30
     * years: 1.02^30 ≈ 1.8114, so 1/1.8114 ≈ 0.5521 and the result is 45. A negative rate yields a
     * negative result.
     */
    private BigDecimal calculatePurchasingPowerLoss(BigDecimal inflation, int years) {
        if (inflation == null || inflation.signum() == 0 || years <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal i = inflation.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        BigDecimal compounded = BigDecimal.ONE.add(i).pow(years);
        BigDecimal purchasingPowerEnd = BigDecimal.ONE.divide(compounded, 10, RoundingMode.HALF_UP);
        return BigDecimal.ONE.subtract(purchasingPowerEnd)
                .multiply(BigDecimal.valueOf(100))
                .setScale(0, RoundingMode.HALF_UP);
    }

    /**
     * Lets every sum and metric treat an absent value as zero instead of failing.
     */
    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }

    /**
     * Preference order is the result's report date, then the simulation start, then the current
     * date.
     */
    private LocalDate resolveValuationDate(Projection projection, SimulationResult lastResult) {
        if (lastResult != null && lastResult.getReportDate() != null) {
            return lastResult.getReportDate();
        }

        if (projection != null && projection.getSimulationStart() != null) {
            return projection.getSimulationStart();
        }

        return LocalDate.now();
    }

    /**
     * Data holder for aggregated report data.
     */
    record ReportData(
            Projection projection,
            List<RecurringStream> streams,
            List<EmploymentIncome> incomes,
            List<FinancialGoal> goals,
            BigDecimal initialAssets,
            BigDecimal annualExpenses,
            BigDecimal monthlyBaseExpenses,
            BigDecimal healthInsuranceReserve,
            BigDecimal maintenanceReserve,
            BigDecimal replacementReserve,
            BigDecimal mortgageInterestReserve,
            BigDecimal requiredCapital,
            BigDecimal currentWithdrawalRate,
            BigDecimal totalTaxes,
            BigDecimal totalIncomeTaxes,
            BigDecimal totalWealthTaxes,
            BigDecimal totalCapitalTaxes,
            BigDecimal total3a,
            BigDecimal totalBvg,
            RetirementAssumptions retirementAssumptions,
            SimulationResult lastResult) {
    }

    /**
     * Cumulative figures over all snapshots, grouped so calculateTaxTotals can return them as one
     * value.
     */
    record TaxTotals(
            BigDecimal totalTaxes,
            BigDecimal totalIncomeTaxes,
            BigDecimal totalWealthTaxes,
            BigDecimal totalCapitalTaxes,
            BigDecimal total3a,
            BigDecimal totalBvg) {

        /**
         * Used when there is no result or no snapshot to sum.
         */
        static TaxTotals zero() {
            return new TaxTotals(
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO,
                    BigDecimal.ZERO);
        }
    }

    /**
     * Breakdown of annual retirement expenses; the monthly base is monthly and the reserves and
     * total are annual. The observed path fills only the monthly base and the total.
     */
    record RetirementExpenseComponents(
            BigDecimal monthlyBaseExpenses,
            BigDecimal healthInsuranceReserve,
            BigDecimal maintenanceReserve,
            BigDecimal replacementReserve,
            BigDecimal mortgageInterestReserve,
            BigDecimal totalAnnualExpenses) {
    }
}
