/*
 * Runs month-by-month household finance projections, either once with deterministic market data or
 * many times for Monte Carlo, where the runs are submitted to an executor in batches and their
 * results are fed into an accumulator. Every run goes through runInternal. It builds a fresh
 * SimulationContext from the SimulationInput and then loops over each month from start to end
 * inclusive. Each month it hands the step to the shared SimulationPhasePipeline, handles taxes,
 * emergency withdrawal and rebalancing at year end, compounds inflation, and records snapshots and
 * health figures. The context keeps all mutable state for one run and serves it to the engines
 * through SimulationEngineContext callbacks. In lightweight mode the context reuses one snapshot
 * and skips journals and transactions.
 */
package ch.horizon.finance.service.simulation;

import ch.horizon.core.data.base.exception.BusinessValidationException;
import ch.horizon.core.logging.IssueCandidateEventCode;
import ch.horizon.core.logging.StructuredLogEvent;
import ch.horizon.core.logging.StructuredLogField;
import ch.horizon.finance.dto.simulation.HouseholdContext;
import ch.horizon.finance.dto.simulation.JournalCategory;
import ch.horizon.finance.dto.simulation.JournalTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedCashBuffer;
import ch.horizon.finance.dto.simulation.SimulatedCashflow;
import ch.horizon.finance.dto.simulation.SimulatedPersona;
import ch.horizon.finance.dto.simulation.SimulatedPersonaState;
import ch.horizon.finance.dto.simulation.SimulatedProjection;
import ch.horizon.finance.dto.simulation.SimulatedRealEstate;
import ch.horizon.finance.dto.simulation.SimulatedRegulatoryState;
import ch.horizon.finance.dto.simulation.SimulatedScenario;
import ch.horizon.finance.dto.simulation.SimulatedTargetAllocation;
import ch.horizon.finance.dto.simulation.SimulatedTargetPortfolio;
import ch.horizon.finance.dto.simulation.SimulatedTransaction;
import ch.horizon.finance.dto.simulation.SimulatedTransactionType;
import ch.horizon.finance.dto.simulation.SimulatedUniverse;
import ch.horizon.finance.dto.simulation.SimulationCoreState;
import ch.horizon.finance.dto.simulation.SimulationInput;
import ch.horizon.finance.dto.simulation.SimulationJournalEntry;
import ch.horizon.finance.dto.simulation.SimulationMember;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.dto.simulation.SimulationTaxState;
import ch.horizon.finance.dto.simulation.SwissRegulatoryParameters;
import ch.horizon.finance.dto.simulation.pension.SimulatedBvgConfig;
import ch.horizon.finance.dto.statistics.MonteCarloResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.model.strategy.WithdrawalStrategy;
import ch.horizon.finance.model.tax.TaxClassification;
import ch.horizon.finance.model.util.FinanceMathUtil;
import ch.horizon.finance.model.util.MoneyMath;
import ch.horizon.finance.model.util.RateMath;
import ch.horizon.finance.model.util.ScalePolicy;
import ch.horizon.finance.model.util.SimulationAmountOutOfRangeException;
import ch.horizon.finance.service.cashflow.CashflowOrchestratorService;
import ch.horizon.finance.service.market.DeterministicMarketProvider;
import ch.horizon.finance.service.market.MarketProvider;
import ch.horizon.finance.service.market.StochasticMarketProvider;
import ch.horizon.finance.service.projection.ProjectionService;
import ch.horizon.finance.service.strategy.DefaultBufferWithdrawalPolicy;
import ch.horizon.finance.service.strategy.LifecycleEngineService;
import ch.horizon.finance.service.strategy.RegulatoryConfigurationException;
import ch.horizon.finance.service.strategy.SwrWithdrawalPolicy;
import ch.horizon.finance.service.strategy.WithdrawalStrategyService;
import ch.horizon.finance.service.tax.TaxEngine;
import ch.horizon.finance.service.tax.TaxService;

import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationRegistry;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring service entry point for simulation runs. Its collaborators are injected once. The single
 * SimulationPhasePipeline instance is used by every run, including concurrent Monte Carlo tasks.
 * Per-run state lives only in SimulationContext and SimulationResult.
 */
@Service
public class SimulationRunner {

    private static final Logger LOG = LoggerFactory.getLogger(SimulationRunner.class);
    /**
     * Failure threshold for the clearing balance, compared strictly and in minor units. A balance
     * of exactly -1.00, or -0.50, still counts as healthy. Anything below -1.00 marks the run as
     * failed in the first month it happens.
     */
    private static final BigDecimal MIN_CASH_BUFFER_FAILURE = new BigDecimal("-1.00");

    /**
     * Adds up the amounts of the month's transactions that are flagged as external cashflow and
     * starts from ZERO, so a month with no such transactions yields 0. Full-mode runs use this sum
     * as the snapshot's net cashflow.
     */
    private static BigDecimal externalCashflow(SimulationSnapshot snapshot) {
        return snapshot.getTransactions().stream()
                .filter(SimulatedTransaction::isExternalCashflow)
                .map(SimulatedTransaction::amount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private final ProjectionService projectionService;
    private final SimulationInputFactory simulationInputFactory;
    private final CashflowOrchestratorService cashflowOrchestratorService;
    private final MarketEngine marketEngine;
    private final TaxEngine taxEngine;
    private final TaxService taxService;
    private final WithdrawalStrategyService withdrawalStrategyService;
    private final LifecycleEngineService lifecycleEngineService;
    private final ObservationRegistry observationRegistry;
    /**
     * Executor that receives every Monte Carlo iteration as a separate task. The qualifier selects
     * the bean named simulationTaskExecutor.
     */
    private final AsyncTaskExecutor simulationTaskExecutor;
    /**
     * Supplies the Monte Carlo batch size (getMaxConcurrency) and the upper bound on iterations
     * (getMaxIterations).
     */
    private final SimulationExecutionProperties simulationExecutionProperties;

    /**
     * One instance for the whole service. runInternal passes it the universe, context, snapshot
     * and engines explicitly on every monthly step.
     */
    private final SimulationPhasePipeline simulationPhasePipeline = new SimulationPhasePipeline();

    public SimulationRunner(ProjectionService projectionService,
                            SimulationInputFactory simulationInputFactory,
                            CashflowOrchestratorService cashflowOrchestratorService,
                            MarketEngine marketEngine,
                            TaxEngine taxEngine, TaxService taxService,
                            WithdrawalStrategyService withdrawalStrategyService,
                            LifecycleEngineService lifecycleEngineService,
                            ObservationRegistry observationRegistry,
                            @Qualifier("simulationTaskExecutor") AsyncTaskExecutor simulationTaskExecutor,
                            SimulationExecutionProperties simulationExecutionProperties) {
        this.projectionService = projectionService;
        this.simulationInputFactory = simulationInputFactory;
        this.cashflowOrchestratorService = cashflowOrchestratorService;
        this.marketEngine = marketEngine;
        this.taxEngine = taxEngine;
        this.taxService = taxService;
        this.withdrawalStrategyService = withdrawalStrategyService;
        this.lifecycleEngineService = lifecycleEngineService;
        this.observationRegistry = observationRegistry;
        this.simulationTaskExecutor = simulationTaskExecutor;
        this.simulationExecutionProperties = simulationExecutionProperties;
    }

    /**
     * Normalizes an amount to the money scale and rounding defined by MoneyMath.
     */
    private static BigDecimal money(BigDecimal value) {
        return MoneyMath.money(value);
    }

    /**
     * Goes through BigDecimal.valueOf, which uses the double's canonical string form rather than
     * its exact binary expansion. For example, 0.1 becomes 0.1 and not 0.1000000000000000055….
     */
    private static BigDecimal moneyFromDouble(double value) {
        return MoneyMath.money(BigDecimal.valueOf(value));
    }

    /**
     * Loads the projection entity. An unknown id ends in IllegalArgumentException before any
     * simulation input is built.
     */
    private Projection prepareProjection(Long projectionId) {
        return projectionService.getEntity(projectionId)
                .orElseThrow(() -> new IllegalArgumentException("Projection not found: " + projectionId));
    }

    /**
     * Convenience overload that runs without progress reporting. RegulatoryConfigurationException
     * and SimulationAmountOutOfRangeException do not mark the read-only transaction for rollback.
     */
    @Transactional(readOnly = true, noRollbackFor = {RegulatoryConfigurationException.class,
            SimulationAmountOutOfRangeException.class})
    public SimulationResult run(Long projectionId) {
        return run(projectionId, null);
    }

    @Transactional(readOnly = true, noRollbackFor = {RegulatoryConfigurationException.class,
            SimulationAmountOutOfRangeException.class})
    public SimulationResult run(Long projectionId, SimulationProgressListener progressListener) {
        Projection projection = prepareProjection(projectionId);
        return run(projection, progressListener);
    }

    @Transactional(readOnly = true, noRollbackFor = {RegulatoryConfigurationException.class,
            SimulationAmountOutOfRangeException.class})
    public SimulationResult run(Projection projection, SimulationProgressListener progressListener) {
        Observation observation = Observation.start("finance.simulation.run", observationRegistry)
                .contextualName("Simulation Run")
                .lowCardinalityKeyValue("simulation.mode", "deterministic");
        try (Observation.Scope ignored = observation.openScope()) {
            long startTime = System.nanoTime();
            SimulationInput input = simulationInputFactory.createSimulationInput(projection);
            SimulationResult result = runInternal(
                    input,
                    new DeterministicMarketProvider(),
                    false,
                    progressListener);
            result.setCalculationDurationMs((System.nanoTime() - startTime) / 1_000_000L);
            result.setReportDate(projection.getSimulationStart() != null ? projection.getSimulationStart() : LocalDate.now());
            return result;
        } catch (Exception e) {
            observation.error(e);
            throw e;
        } finally {
            observation.stop();
        }
    }

    @Transactional(readOnly = true)
    public MonteCarloResult runMonteCarlo(Long projectionId, int iterations) {
        validateIterations(iterations);
        Projection projection = prepareProjection(projectionId);
        return runMonteCarlo(projection, iterations);
    }

    @Transactional(readOnly = true)
    public MonteCarloResult runMonteCarlo(Projection projection, int iterations) {
        validateIterations(iterations);
        Observation observation = Observation.start("finance.simulation.montecarlo", observationRegistry)
                .contextualName("Monte Carlo Simulation")
                .lowCardinalityKeyValue("simulation.mode", "monte_carlo")
                .lowCardinalityKeyValue("iteration.class", iterationClass(iterations));
        try (Observation.Scope ignored = observation.openScope()) {
            long startTime = System.nanoTime();
            SimulationInput input = simulationInputFactory.createSimulationInput(projection);

            // Uses the same first-of-month start rule as SimulationContext, so the accumulator's
            // month axis lines up with each run's monthly series.
            LocalDate startDate = input.projection().simulationStart() != null
                    ? input.projection().simulationStart().withDayOfMonth(1)
                    : LocalDate.now().withDayOfMonth(1);

            // Collects the results of every iteration. Its output is inflation-adjusted when the
            // projection asks for it.
            MonteCarloResultAccumulator accumulator = new MonteCarloResultAccumulator(
                    startDate,
                    input.projection().inflationAdjustedOutput());
            // Batches are processed strictly one after another: a batch is submitted, fully
            // collected, and only then is the next one submitted. For example, 250 iterations with
            // a batch size of 100 give [0,100), [100,200) and [200,250). This call therefore never
            // has more than batchSize tasks in flight. The batch size has to be positive for start
            // to advance.
            int batchSize = simulationExecutionProperties.getMaxConcurrency();
            for (int start = 0; start < iterations; start += batchSize) {
                // Interruption is checked between batches. Inside a batch it surfaces through
                // Future.get or through the per-month check in runInternal.
                throwIfInterrupted();
                int end = Math.min(start + batchSize, iterations);
                List<Future<SimulationResult>> batch = new ArrayList<>(end - start);
                for (int iteration = start; iteration < end; iteration++) {
                    // Only iteration 0 runs as a trace run in full mode (lightweightMode false),
                    // so it produces snapshots and journals. All other iterations run lightweight.
                    // Each task gets its own StochasticMarketProvider, while the SimulationInput
                    // instance is shared by all tasks.
                    boolean traceRun = iteration == 0;
                    batch.add(simulationTaskExecutor.submit(
                            () -> runInternal(
                                    input,
                                    new StochasticMarketProvider(),
                                    !traceRun,
                                    null,
                                    traceRun)));
                }
                // Blocks until every future in the batch is done and feeds the results to the
                // accumulator in submission order.
                collectBatch(batch, accumulator);
            }
            // Builds the aggregate from the requested iteration count and the elapsed wall-clock
            // milliseconds.
            return accumulator.build(iterations, (System.nanoTime() - startTime) / 1_000_000L);
        } catch (Exception e) {
            observation.error(e);
            throw e;
        } finally {
            observation.stop();
        }
    }

    /**
     * Accepts counts from 1 to maxIterations inclusive. For example, with a maximum of 10000, both
     * 1 and 10000 pass, while 0 and 10001 throw IllegalArgumentException.
     */
    private void validateIterations(int iterations) {
        if (iterations < 1 || iterations > simulationExecutionProperties.getMaxIterations()) {
            throw new IllegalArgumentException("Monte Carlo iterations must be between 1 and "
                    + simulationExecutionProperties.getMaxIterations());
        }
    }

    /**
     * Waits on the futures in order. If the waiting thread is interrupted, every future in the
     * batch is cancelled, the interrupt flag is restored and CancellationException is thrown. If a
     * task failed, the remaining futures are cancelled and the task's own RuntimeException or
     * Error is rethrown as is. Only a checked cause gets wrapped in IllegalStateException.
     */
    private static void collectBatch(List<Future<SimulationResult>> batch,
                                     MonteCarloResultAccumulator accumulator) {
        try {
            for (Future<SimulationResult> future : batch) {
                accumulator.accept(future.get());
            }
        } catch (InterruptedException exception) {
            cancelBatch(batch);
            Thread.currentThread().interrupt();
            throw new CancellationException(
                    "Monte Carlo simulation was interrupted");
        } catch (ExecutionException exception) {
            cancelBatch(batch);
            Throwable cause = exception.getCause();
            if (cause instanceof RuntimeException runtimeException) {
                throw runtimeException;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new IllegalStateException("Monte Carlo simulation failed", cause);
        }
    }

    /**
     * Cancels with mayInterruptIfRunning set to true, so running tasks see the interrupt at their
     * next per-month check. For futures that have already completed, cancel has no effect.
     */
    private static void cancelBatch(List<Future<SimulationResult>> batch) {
        batch.forEach(future -> future.cancel(true));
    }

    /**
     * Maps the count to a low-cardinality observation tag: 100 gives small, 101 and 1000 give
     * medium, and 1001 gives large.
     */
    private static String iterationClass(int iterations) {
        if (iterations <= 100) {
            return "small";
        }
        if (iterations <= 1000) {
            return "medium";
        }
        return "large";
    }

    /**
     * Uses isInterrupted, which does not clear the flag, so callers further up can still see the
     * interruption.
     */
    private static void throwIfInterrupted() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException(
                    "Monte Carlo simulation was interrupted");
        }
    }

    /**
     * Convenience overload for callers that do not run a trace.
     */
    public SimulationResult runInternal(SimulationInput input, MarketProvider marketProvider, boolean lightweightMode, SimulationProgressListener progressListener) {
        return runInternal(input, marketProvider, lightweightMode, progressListener, false);
    }

    /**
     * Wraps one complete run in a "finance.simulation.step" observation. A new SimulationResult
     * and SimulationContext are created for every call, so concurrent calls share no mutable run
     * state apart from the injected services and the pipeline.
     */
    public SimulationResult runInternal(SimulationInput input, MarketProvider marketProvider, boolean lightweightMode, SimulationProgressListener progressListener, boolean isTraceRun) {
        return Observation.createNotStarted("finance.simulation.step", observationRegistry)
                .contextualName("Simulation Step")
                .lowCardinalityKeyValue("simulation.mode", lightweightMode ? "lightweight" : "full")
                .observe(() -> {
                    SimulationResult result = new SimulationResult();
                    SimulationContext context = new SimulationContext(input, result, marketProvider, lightweightMode, isTraceRun);

                    // In lightweight mode (Monte Carlo iterations) a single snapshot instance is reused every month
                    int totalMonths = (int) ChronoUnit.MONTHS.between(
                            context.getStartDate().withDayOfMonth(1),
                            context.getEndDate().withDayOfMonth(1)) + 1;
                    // Created once with factor ONE. It is reset with the current date and factor
                    // at the start of every lightweight month.
                    SimulationSnapshot flyweightSnapshot = lightweightMode ? new SimulationSnapshot(context.getStartDate(), BigDecimal.ONE) : null;

                    try {
                        for (int m = 0; m < totalMonths; m++) {
                            throwIfInterrupted();
                            // Reports the zero-based month index and the total before the month is
                            // simulated.
                            if (progressListener != null) {
                                progressListener.onProgress(m, totalMonths, context.getCurrentDate());
                            }

                            // A simulation ending before December is only permitted when explicitly tax-exempt
                            if (context.getEndDate().getMonthValue() != 12
                                    && !taxEngine.isExplicitlyTaxExempt(context.getUniverse(), context)) {
                                throw new BusinessValidationException("#simulation.validation.partial-year-tax-exemption",
                                        new Object[0]);
                            }

                            // The organic and market deltas are cleared before the step, so each
                            // month's deltas only contain what the pipeline registers during that
                            // month.
                            context.resetMonthlyDeltas();
                            SimulationSnapshot snapshot;
                            if (lightweightMode) {
                                flyweightSnapshot.reset(context.getCurrentDate(), context.getCumulativeInflationFactor());
                                snapshot = flyweightSnapshot;
                            } else {
                                snapshot = new SimulationSnapshot(context.getCurrentDate(), context.getCumulativeInflationFactor());
                            }
                            // Must be set before the pipeline runs, because logEvent,
                            // logJournalEntry and registerTransaction write into whatever snapshot
                            // is current.
                            context.setCurrentSnapshot(snapshot);

                            // Delegates the month's work, such as cashflows, market moves and
                            // withdrawals, to the pipeline. The engines read and write balances
                            // through the context callbacks.
                            simulationPhasePipeline.executeMonthlyStep(
                                    context.getUniverse(),
                                    context,
                                    snapshot,
                                    input.timeline(),
                                    marketEngine,
                                    cashflowOrchestratorService,
                                    withdrawalStrategyService,
                                    lifecycleEngineService);

                            // Annual Audit Loop
                            if (context.isYearEnd()) {
                                taxEngine.calculateAnnualTaxes(context.getUniverse(), context, snapshot);

                                // If the clearing balance is negative after annual taxes, an emergency withdrawal is forced.
                                if (context.getClearingBalanceMinorUnits() < 0) {
                                    context.getWithdrawalPolicy().process(context.getUniverse(), context, snapshot, true);
                                }

                                marketEngine.checkAndExecuteRebalancing(context.getUniverse(), context, snapshot);
                                context.resetAnnualTaxState();
                            }

                            // Inflation is compounded after the monthly step. The step therefore
                            // sees the factor accumulated through the previous month, and the
                            // snapshot is then updated to the new factor. For example, a factor of
                            // 1.000 with 0.002 monthly inflation becomes 1.002.
                            context.completeInflationMonth();
                            snapshot.setCumulativeInflationFactor(context.getCumulativeInflationFactor());

                            // Core calculation in minor units, held in a record
                            SimulationCoreState coreState = new SimulationCoreState(
                                    context.getTotalNetWorthMinorUnits(),
                                    context.getClearingBalanceMinorUnits(),
                                    context.getTotalNetWorthMinorUnits(),
                                    MoneyMath.toMinorUnits(context.getMonthlyOrganicDelta()),
                                    MoneyMath.toMinorUnits(context.getMonthlyMarketDelta()),
                                    0L
                            );

                            // Net cashflow from transactions if present, otherwise use organic delta (fallback)
                            snapshot.setNetCashflow(!lightweightMode && !snapshot.getTransactions().isEmpty() 
                                ? externalCashflow(snapshot) 
                                : context.getMonthlyOrganicDelta());

                            // Only store in result if not in lightweight mode (aggressive memory optimization)
                            // Delegated to Core Record for calculation, snapshot is just the view
                            long netWorthMinorUnits = coreState.totalNetWorthMinorUnits();
                            // Converts back from minor units, so the figures that are stored carry
                            // exactly the precision of the minor-unit total.
                            BigDecimal netWorth = MoneyMath.fromMinorUnits(netWorthMinorUnits);

                            // Full mode only. Each month gets its own snapshot with a separate
                            // copy of the portfolio balances, so later months cannot change
                            // earlier snapshots.
                            if (!lightweightMode) {
                                snapshot.setClearingBalance(MoneyMath.fromMinorUnits(context.getClearingBalanceMinorUnits()));
                                snapshot.setPortfolioBalances(new HashMap<>(context.getPortfolioBalances()));
                                snapshot.setTotalNetWorth(money(netWorth));
                                BigDecimal inflationFactor = context.getCumulativeInflationFactor();
                                if (inflationFactor == null) {
                                    inflationFactor = BigDecimal.ONE;
                                }
                                snapshot.setCumulativeInflationFactor(inflationFactor);
                                // Deferred tax is recalculated every month in full mode. A null
                                // result counts as zero.
                                BigDecimal deferredTax = context.getTaxEngine().calculateDeferredTaxLiability(
                                        context.getUniverse(),
                                        context,
                                        withdrawalStrategyService);
                                if (deferredTax == null) {
                                    deferredTax = BigDecimal.ZERO;
                                }
                                snapshot.setTotalDeferredTaxLiability(deferredTax);
                                // Clamped at zero. For example, a net worth of 50,000 with a
                                // deferred liability of 60,000 is stored as 0.00.
                                BigDecimal netWorthAfterTax = netWorth.subtract(deferredTax).max(BigDecimal.ZERO);
                                snapshot.setTotalNetWorthAfterTax(money(netWorthAfterTax));
                                SimulationSnapshot storedSnapshot = snapshot;
                                // The adjustment is applied to a copy, so the context's current
                                // snapshot keeps nominal values and only the stored view is
                                // deflated.
                                if (context.isInflationAdjustedOutput()) {
                                    storedSnapshot = snapshot.copy();
                                    storedSnapshot.applyInflationAdjustment(context.getCumulativeInflationFactor());
                                }
                                result.addSnapshot(storedSnapshot);
                            }

                            // Update Health Stats
                            if (result.getHealth().getLowestCashBuffer() == null
                                || coreState.clearingBalanceMinorUnits() < MoneyMath.toMinorUnits(result.getHealth().getLowestCashBuffer())) {
                                result.getHealth().setLowestCashBuffer(MoneyMath.fromMinorUnits(coreState.clearingBalanceMinorUnits()));
                            }
                            
                            // Always fill monthly series for UI/Statistics
                            result.getHealth().setEndNetWorth(netWorth);
                            BigDecimal storedNetWorth = netWorth;
                            // Deflates to start-of-run money. For example, 110,000 with a
                            // cumulative factor of 1.10 is stored as 100,000.00.
                            if (context.isInflationAdjustedOutput() && storedNetWorth != null) {
                                storedNetWorth = storedNetWorth.divide(context.getCumulativeInflationFactor(), ScalePolicy.MONEY_SCALE, ScalePolicy.MONEY_ROUNDING);
                            }
                            result.addMonthlyNetWorth(storedNetWorth);
                            
                            BigDecimal storedInflationFactor = context.getCumulativeInflationFactor();
                            // In lightweight mode, the factor is rounded to DECIMAL128 precision
                            result.addMonthlyInflationFactor(lightweightMode ? storedInflationFactor.round(MathContext.DECIMAL128) : storedInflationFactor);

                            // The isSuccessful check records only the first failing month. A later
                            // recovery does not reset the failure, its month index or its reason.
                            if (coreState.clearingBalanceMinorUnits() < MoneyMath.toMinorUnits(MIN_CASH_BUFFER_FAILURE)
                                 && result.getHealth().isSuccessful()) {
                                result.getHealth().setSuccessful(false);
                                result.getHealth().setFailureMonth(context.getMonthIndex());
                                result.getHealth().setFailureReason("Liquidit\u00e4t ersch\u00f6pft");
                            }

                            // Moves to the next month only after every figure for the current
                            // month has been recorded.
                            context.nextMonth();
                        }

                        // Calculate total taxes if needed
                        result.getTotalTaxes();

                        return result;

                    } catch (BusinessValidationException e) {
                        // Preserve localized validation errors
                        throw e;
                    } catch (Exception e) {
                        StructuredLogEvent.issueCandidate(IssueCandidateEventCode.SIMULATION_EXECUTION_FAILED)
                                .with(StructuredLogField.PHASE, "monthly_projection")
                                .with(StructuredLogField.SIMULATION_MODE, lightweightMode ? "lightweight" : "full")
                                .logError(LOG, "Simulation execution failed", e);
                        throw e;
                    }
                });
    }

    /**
     * Receives the zero-based month index, the total number of months and the first-of-month date
     * before each month is simulated. Deterministic runs receive it, and Monte Carlo tasks pass
     * null.
     */
    @FunctionalInterface
    public interface SimulationProgressListener {
        void onProgress(int monthIndex, int totalMonths, LocalDate currentDate);
    }

    /**
     * Mutable state of one run, created fresh by every runInternal call. As a non-static inner
     * class it reaches the runner's tax engine, tax service and withdrawal strategy service. The
     * clearing balance is held authoritatively in minor units and mirrored into the universe, the
     * cash buffer and the primary cash member. Total net worth is kept up to date incrementally by
     * the update methods.
     */
    class SimulationContext implements SimulationEngineContext {
        private final SimulatedProjection projection;
        private final SimulatedScenario scenario;
        private final SimulationResult result;
        private final LocalDate startDate;
        private final LocalDate endDate;
        private final List<SimulatedCashflow> pipeline;
        private final Collection<SimulatedTargetAllocation> targetAllocations;

        private LocalDate currentDate;
        private int monthIndex = 0;

        private final SimulatedUniverse universe;
        private final SimulatedCashBuffer cashBuffer;

        // Fast-access index for Members
        private final Map<Long, SimulationMember> membersById = new HashMap<>();
        /**
         * Clones without a target portfolio are stored under their own member id.
         * getMortgageBalance and updateMortgageBalance look them up with the real-estate id they
         * receive.
         */
        private final Map<Long, SimulationMember> mortgagesByRealEstateId = new HashMap<>();
        private final List<SimulatedRealEstate> simulatedRealEstates = new ArrayList<>();

        private SimulatedRegulatoryState regulatoryState;
        private SimulationSnapshot currentSnapshot;

        private final WithdrawalPolicy withdrawalPolicy;
        private final MarketProvider marketProvider;
        private final boolean lightweightMode;
        private final boolean isTraceRun;
        private final SimulationInput.PrecalculatedRates precalculatedRates;

        /**
         * Taken from the household context. When null, no member receives the initial clearing
         * balance or gets mirrored by updateClearingBalance.
         */
        private final Long primaryCashMemberId;

        /**
         * Both deltas are reset at the start of every month and only grow through
         * registerOrganicDelta and registerMarketDelta.
         */
        private BigDecimal monthlyOrganicDelta = MoneyMath.money(BigDecimal.ZERO);
        private BigDecimal monthlyMarketDelta = MoneyMath.money(BigDecimal.ZERO);
        private long clearingBalanceMinorUnits = 0L;

        public SimulationContext(SimulationInput input, SimulationResult result, MarketProvider marketProvider, boolean lightweightMode) {
            this(input, result, marketProvider, lightweightMode, false);
        }

        /**
         * Copies the input, validates the inflation rate and dates, and sets up the universe with
         * persona states, cloned members, real-estate values and the initial net worth. The
         * withdrawal policy is chosen last.
         */
        public SimulationContext(SimulationInput input, SimulationResult result, MarketProvider marketProvider, boolean lightweightMode, boolean isTraceRun) {
            this.projection = input.projection();
            this.scenario = input.scenario();
            // The scenario rate is a percentage. Values at or below -100 are rejected, because
            // they would wipe out the price level. For example, -100 throws and -99.9 is accepted.
            if (scenario.globalInflationRate() != null
                    && scenario.globalInflationRate().compareTo(BigDecimal.valueOf(-100)) <= 0) {
                throw new BusinessValidationException("#simulation.validation.annual-inflation", new Object[0]);
            }
            this.result = result;
            this.marketProvider = marketProvider;
            this.lightweightMode = lightweightMode;
            this.isTraceRun = isTraceRun;
            this.targetAllocations = input.targetAllocations();
            this.simulatedRealEstates.addAll(input.realEstates());
            this.precalculatedRates = input.precalculatedRates();

            // Normalized to the first of the month. When no start is set, the current month is
            // used.
            this.startDate = projection.simulationStart() != null
                    ? projection.simulationStart().withDayOfMonth(1)
                    : LocalDate.now().withDayOfMonth(1);
            this.currentDate = startDate;

            // Initialize Universe
            this.universe = new SimulatedUniverse();

            // Calculate End Date
            int targetYear = projection.targetYear() > 0 ? projection.targetYear() : startDate.getYear() + 30;
            this.endDate = LocalDate.of(targetYear, projection.targetMonth() != null ? projection.targetMonth() : 12, 1);

            // Equal start and end months are allowed and produce a one-month run.
            if (endDate.isBefore(startDate)) {
                throw new IllegalArgumentException("Simulation end precedes start");
            }

            updateRegulatoryParameters(input.regulatoryParameters());
            
            // Initialize Personas
            for (SimulatedPersona persona : input.involvedPersonas()) {
                SimulatedPersonaState pState = new SimulatedPersonaState(persona, currentDate);
                universe.getPersonaStates().put(persona.id(), pState);

                // Personas who are already at or past their target retirement age at the start are
                // marked retired from the first month on.
                if (persona.targetRetirementAge() != null && pState.getCurrentAge() >= persona.targetRetirementAge()) {
                    pState.markAsRetired(currentDate, BigDecimal.ZERO, BigDecimal.ONE);
                }
            }

            this.primaryCashMemberId = projection.householdContext() != null
                    ? projection.householdContext().primaryCashMemberId() : null;
            // Starts at zero and is not seeded with the initial clearing balance. Its balance only
            // follows the clearing balance once updateClearingBalance is called.
            this.cashBuffer = new SimulatedCashBuffer(primaryCashMemberId, BigDecimal.ZERO);

            this.pipeline = input.pipeline();

            // The clearing balance starts at zero unless a primary cash member provides an initial balance
            BigDecimal initialClearing = BigDecimal.ZERO;

            if (input.templateMembers() != null) {
                // Every non-null template is cloned, so this run only mutates its own members. A
                // target portfolio decides which index a clone goes into, and with duplicate ids
                // the last clone wins.
                for (SimulationMember template : input.templateMembers()) {
                    if (template == null) {
                        continue;
                    }
                    SimulationMember clone = new SimulationMember(template);
                    universe.getMembers().add(clone);
                    if (clone.getTargetPortfolio() == null) {
                        mortgagesByRealEstateId.put(clone.getId(), clone);
                    } else {
                        membersById.put(clone.getId(), clone);
                    }
                    // Only a primary cash member that has a target portfolio seeds the clearing
                    // balance. A null balance seeds zero.
                    if (primaryCashMemberId != null && primaryCashMemberId.equals(clone.getId())
                            && clone.getTargetPortfolio() != null) {
                        initialClearing = clone.getBalance() != null ? clone.getBalance() : BigDecimal.ZERO;
                    }
                }
            }

            // The universe and the minor-unit field start from the same value.
            universe.setClearingBalance(initialClearing);
            this.clearingBalanceMinorUnits = MoneyMath.toMinorUnits(initialClearing);
            
            // Initialize real estate values
            for (SimulatedRealEstate sre : simulatedRealEstates) {
                if (sre != null) {
                    // A missing market value counts as zero.
                    BigDecimal initialValue = MoneyMath.moneyOrZero(sre.currentMarketValue());
                    MoneyMath.toMinorUnits(initialValue);
                    universe.getRealEstateValues().put(sre.id(), initialValue);
                }
            }

            // The starting net worth is the clearing balance plus every other member balance plus
            // all property values. The primary cash member is skipped because its balance already
            // is the clearing balance. Mortgage members carry negative balances and reduce the
            // total. For example, 10,000 clearing, a 50,000 portfolio, a -300,000 mortgage and an
            // 800,000 house give 560,000.
            BigDecimal nw = initialClearing;
            for (SimulationMember m : universe.getMembers()) {
                if (m.getTargetPortfolio() != null && m.getId().equals(primaryCashMemberId)) {
                    continue;
                }
                nw = nw.add(m.getBalance());
            }
            for (BigDecimal v : universe.getRealEstateValues().values()) {
                nw = nw.add(v);
            }
            // The minor-unit round trip leaves the starting total at the same precision as the
            // clearing balance.
            universe.setTotalNetWorth(MoneyMath.fromMinorUnits(MoneyMath.toMinorUnits(nw)));
            
            // Chosen once per run. Every withdrawal, including the year-end emergency one, goes
            // through this policy.
            this.withdrawalPolicy = resolveWithdrawalPolicy(projection);
        }

        @Override
        public SimulationInput.PrecalculatedRates getPrecalculatedRates() {
            return precalculatedRates;
        }


        @Override
        public long getClearingBalanceMinorUnits() {
            return clearingBalanceMinorUnits;
        }

        /**
         * The SWR policy is used only for the SWR_TRINITY strategy with a strictly positive target
         * rate. A rate of zero, a different strategy or missing parameters fall back to the
         * default buffer policy.
         */
        private WithdrawalPolicy resolveWithdrawalPolicy(SimulatedProjection proj) {
            if (proj.withdrawalParameters() != null
                    && proj.withdrawalParameters().strategy() == WithdrawalStrategy.SWR_TRINITY
                    && proj.withdrawalParameters().targetSwrRate().signum() > 0) {
                return new SwrWithdrawalPolicy(withdrawalStrategyService);
            }
            return new DefaultBufferWithdrawalPolicy(withdrawalStrategyService);
        }

        @Override
        public void updateTotalNetWorthCache() {
            if (isYearEnd()) {
                BigDecimal nw = universe.getClearingBalance();
                
                // Add Liquid Members (excluding the primary cash account which IS the clearing balance)
                for (SimulationMember member : universe.getMembers()) {
                    if (member != null && member.getBalance() != null 
                            && (member.getTargetPortfolio() == null || !member.getId().equals(primaryCashMemberId))) {
                        nw = nw.add(member.getBalance());
                    }
                }

                // Add RE Equity
                for (BigDecimal val : universe.getRealEstateValues().values()) {
                    if (val != null) {
                        nw = nw.add(val);
                    }
                }

                universe.setTotalNetWorth(MoneyMath.money(nw));
            }
        }

        public SimulationSnapshot getCurrentSnapshot() {
            return currentSnapshot;
        }

        public void setCurrentSnapshot(SimulationSnapshot snapshot) {
            this.currentSnapshot = snapshot;
        }

        @Override
        public MarketProvider getMarketProvider() {
            return marketProvider;
        }

        @Override
        public boolean isLightweightMode() {
            return lightweightMode;
        }

        @Override
        public void logEvent(JournalCategory category, String messageKey, BigDecimal amount, String targetName) {
            if (lightweightMode) {
                return;
            }
            if (currentSnapshot != null) {
                currentSnapshot.addJournalEntry(SimulationJournalEntry.of(category, messageKey, amount, targetName));
            }
        }

        @Override
        public void logJournalEntry(JournalCategory category, JournalTransactionType type,
                                   String messageKey, String logicReasoning,
                                   BigDecimal gross, BigDecimal tax, BigDecimal net,
                                   Long sourceId, String sourceName,
                                   Long portfolioId, String portfolioName) {
            if (lightweightMode) {
                return;
            }
            if (currentSnapshot != null) {
                SimulatedPersonaState primaryPersonaState = getPrimaryPersonaState();
                Integer age = primaryPersonaState != null ? primaryPersonaState.getCurrentAge() : null;
                boolean isRetired = primaryPersonaState != null && primaryPersonaState.isRetired();

                currentSnapshot.addJournalEntry(SimulationJournalEntry.ofGrid(
                    currentDate.getYear(), currentDate.getMonthValue(), age,
                    category, type, messageKey, logicReasoning,
                    gross, tax, net,
                    sourceId, sourceName,
                    portfolioId, portfolioName,
                    null, null, null,
                    BigDecimal.ZERO,
                    isRetired
                ));
            }
        }

        @Override
        public void registerTransaction(SimulatedTransaction transaction) {
            if (lightweightMode) {
                return;
            }
            if (currentSnapshot != null && transaction != null) {
                currentSnapshot.addTransaction(transaction);
                if (transaction.type() == SimulatedTransactionType.MARKET_RETURN) {
                    registerMarketDelta(transaction.amount());
                } else {
                    registerOrganicDelta(transaction.amount());
                }
            }
        }

        @Override
        public void registerJournaledTransaction(SimulatedTransactionType type,
                                                 BigDecimal amount,
                                                 Long portfolioId,
                                                 String description,
                                                 JournalCategory category,
                                                 JournalTransactionType journalType,
                                                 String logicReasoning,
                                                 BigDecimal grossAmount,
                                                 BigDecimal taxAmount,
                                                 Long sourceId,
                                                 String sourceType,
                                                 Long contraPortfolioId,
                                                 BigDecimal appliedRate) {
            if (lightweightMode || currentSnapshot == null) {
                return;
            }
            SimulatedPersonaState primaryPersonaState = getPrimaryPersonaState();
            boolean isRetired = primaryPersonaState != null && primaryPersonaState.isRetired();

            SimulatedTransaction transaction = SimulatedTransaction.ofAudit(
                type, amount, portfolioId, description, currentDate,
                sourceId, sourceType, contraPortfolioId, appliedRate, isRetired);
            registerTransaction(transaction);

            String pName = portfolioId == null ? null
                    : portfolioId.equals(-1L) ? "Verrechnungskonto" : findMemberName(portfolioId);
            String contraName = contraPortfolioId == null ? null
                    : contraPortfolioId.equals(-1L) ? "Verrechnungskonto" : findMemberName(contraPortfolioId);

            Integer age = primaryPersonaState != null ? primaryPersonaState.getCurrentAge() : null;
            currentSnapshot.addJournalEntry(SimulationJournalEntry.ofGrid(
                    currentDate.getYear(), currentDate.getMonthValue(), age,
                    category, journalType, description, logicReasoning,
                    grossAmount, taxAmount, amount, // NET amount
                    sourceId, sourceType,
                    portfolioId, pName,
                    contraPortfolioId, contraName,
                    appliedRate, BigDecimal.ZERO,
                    isRetired
            ));
        }

        /**
         * Searches only the portfolio members. Mortgage and unknown ids fall back to "Mitglied "
         * followed by the id.
         */
        private String findMemberName(Long id) {
            SimulationMember m = membersById.get(id);
            return m != null ? m.getLabel() : "Mitglied " + id;
        }

        /**
         * Converts the provider's annual inflation to a monthly rate. A monthly rate of -1 or
         * below is rejected, because the price factor 1 + rate would be zero or negative. The
         * regulatory state evolves with the same rate before the cumulative factor is multiplied.
         */
        private void completeInflationMonth() {
            BigDecimal monthlyInflation = RateMath.monthlyRate(marketProvider.getAnnualInflation(this));
            if (monthlyInflation.compareTo(BigDecimal.ONE.negate()) <= 0) {
                throw new BusinessValidationException("#simulation.validation.monthly-price-factor", new Object[0]);
            }
            regulatoryState.evolve(monthlyInflation);
            universe.setCumulativeInflationFactor(universe.getCumulativeInflationFactor().multiply(BigDecimal.ONE.add(monthlyInflation)));
        }

        /**
         * Advances the date and index, updates every persona's age for the new date and clears the
         * per-persona monthly employment income, which therefore never carries over from one month
         * to the next.
         */
        public void nextMonth() {
            this.currentDate = currentDate.plusMonths(1);
            this.monthIndex++;
            for (SimulatedPersonaState state : universe.getPersonaStates().values()) {
                state.updateAge(currentDate);
            }
            // Reset monthly employment income tracking for new month
            universe.getMonthlyEmploymentIncome().clear();
        }

        /**
         * Replaces the state completely, so any inflation evolution applied so far is dropped.
         */
        public void updateRegulatoryParameters(SwissRegulatoryParameters params) {
            this.regulatoryState = new SimulatedRegulatoryState(params, null);
        }

        /**
         * Builds the parameters from the evolved state on every call, so tax and contribution
         * calculations use the values indexed up to the current month.
         */
        @Override
        public SwissRegulatoryParameters getRegulatoryParameters() {
            return regulatoryState.toSwissRegulatoryParameters();
        }

        /**
         * Dates always sit on the first of the month, so this is true once per calendar year.
         */
        public boolean isYearEnd() {
            return currentDate.getMonthValue() == 12;
        }

        @Override
        public LocalDate getCurrentDate() {
            return currentDate;
        }

        @Override
        public int getMonthIndex() {
            return monthIndex;
        }

        @Override
        public boolean isFirstMonth() {
            return monthIndex == 0;
        }

        @Override
        public boolean isTraceRun() {
            return isTraceRun;
        }

        @Override
        public BigDecimal getCumulativeInflationFactor() {
            return universe.getCumulativeInflationFactor();
        }

        @Override
        public Long getPrimaryPersonaId() {
            return projection.householdContext() != null ? projection.householdContext().primaryPersonaId() : null;
        }

        @Override
        public HouseholdContext getHouseholdContext() {
            return projection.householdContext();
        }

        /**
         * Returns the household's primary persona when it has a state. Otherwise it returns the
         * first state in the map's iteration order, or null when there are no personas.
         */
        private SimulatedPersonaState getPrimaryPersonaState() {
            Long primaryPersonaId = getPrimaryPersonaId();
            if (primaryPersonaId != null) {
                SimulatedPersonaState state = universe.getPersonaStates().get(primaryPersonaId);
                if (state != null) return state;
            }
            // Fallback
            return universe.getPersonaStates().values().stream().findFirst().orElse(null);
        }

        /**
         * Never creates anything. It throws IllegalArgumentException for any id that is not a
         * portfolio member, which includes mortgage members.
         */
        private SimulationMember getOrCreateMember(Long memberId) {
            SimulationMember member = membersById.get(memberId);
            if (member == null) {
                throw new IllegalArgumentException("Member not found: " + memberId);
            }
            return member;
        }

        private SimulatedPersonaState getPersonaState(Long personaId) {
            return universe.getPersonaStates().get(personaId);
        }

        /**
         * Withholding tax is moved over before the reset, so the reset does not lose it. Every
         * member's annual state is cleared afterwards, including mortgage members.
         */
        public void resetAnnualTaxState() {
            // Withholding tax is transitioned before the annual reset.
            universe.getTaxState().transitionWithholdingTax();
            universe.getTaxState().reset();
            for (SimulationMember member : universe.getMembers()) {
                member.resetAnnualState();
            }
        }

        @Override
        public SimulationTaxState getTaxState() {
            return universe.getTaxState();
        }

        @Override
        public SimulatedCashBuffer getCashBuffer() {
            return cashBuffer;
        }

        @Override
        public void addSocialSecurityContribution(BigDecimal amount) {
            // A null persona id books the contribution at household level.
            universe.getTaxState().addSocialSecurityContribution(null, amount);
        }

        @Override
        public void addSocialSecurityContribution(Long personaId, BigDecimal amount) {
            universe.getTaxState().addSocialSecurityContribution(personaId, amount);
        }

        @Override
        public void addBvgContribution(Long memberId, BigDecimal amount) {
            universe.getTaxState().addBvgContribution(memberId, amount);
        }

        @Override
        public BigDecimal getAnnualSocialSecurityContributions() {
            return universe.getTaxState().getAnnualSocialSecurityContributions();
        }

        /**
         * Throws for ids that are not portfolio members.
         */
        @Override
        public BigDecimal getAnnualPensionContributions(Long memberId) {
            return getOrCreateMember(memberId).getAnnualPensionContribution();
        }

        @Override
        public BigDecimal getAnnualEmploymentIncome() {
            // Reads the household-level total by passing a null persona.
            return universe.getTaxState().getAnnualEmploymentIncome(null);
        }

        @Override
        public BigDecimal getMonthlyEmploymentIncome(Long personaId) {
            return universe.getMonthlyEmploymentIncome().getOrDefault(personaId, BigDecimal.ZERO);
        }

        @Override
        public void addMonthlyEmploymentIncome(Long personaId, BigDecimal amount) {
            // Adds to the persona's running total for the month, and nextMonth clears it again.
            universe.getMonthlyEmploymentIncome().put(personaId, getMonthlyEmploymentIncome(personaId).add(amount));
        }

        @Override
        public void addAnnualPensionContribution(Long memberId, BigDecimal amount) {
            getOrCreateMember(memberId).addAnnualPensionContribution(amount);
        }

        @Override
        public void addAnnuity(Long memberId, BigDecimal monthlyAmount) {
            // Replaces the member's monthly annuity instead of adding to it.
            getOrCreateMember(memberId).setAnnuity(monthlyAmount);
        }

        @Override
        public boolean isRetired(Long personaId) {
            // A null id returns false. A non-null id must belong to a known persona.
            return personaId != null && getPersonaState(personaId).isRetired();
        }

        @Override
        public boolean wasRetired(Long personaId) {
            return personaId != null && getPersonaState(personaId).wasRetired();
        }

        @Override
        public BigDecimal getRetirementDegree(Long personaId) {
            // A null id returns zero. A non-null id must belong to a known persona.
            return personaId != null ? getPersonaState(personaId).getRetirementDegree() : BigDecimal.ZERO;
        }

        @Override
        public int getAge(Long personaId) {
            // No null guard, so the id must belong to a known persona.
            return getPersonaState(personaId).getCurrentAge();
        }

        @Override
        public int getPreviousAge(Long personaId) {
            return getPersonaState(personaId).getPreviousAge();
        }

        @Override
        public boolean isAgeReached(Long personaId, int targetAge) {
            return getPersonaState(personaId).isAgeReached(targetAge);
        }

        @Override
        public Map<Long, BigDecimal> getActiveAnnuities() {
            // Builds a new map on every call that contains only members with a strictly positive
            // annuity, taken from all members including mortgage ones.
            Map<Long, BigDecimal> annuities = new HashMap<>();
            for (SimulationMember member : universe.getMembers()) {
                if (member.getAnnuity().signum() > 0) {
                    annuities.put(member.getId(), member.getAnnuity());
                }
            }
            return annuities;
        }

        @Override
        public LocalDate getStartDate() {
            return startDate;
        }

        @Override
        public LocalDate getEndDate() {
            return endDate;
        }

        @Override
        public BigDecimal getInflationRate() {
            return FinanceMathUtil.percentToFactor(scenario.globalInflationRate());
        }

        @Override
        public List<SimulationMember> getSimulationMembers() {
            return universe.getMembers();
        }

        @Override
        public SimulatedScenario getScenario() {
            return scenario;
        }

        @Override
        public SimulatedProjection getProjection() {
            return projection;
        }

        @Override
        public List<SimulatedCashflow> getPipeline() {
            return pipeline;
        }

        @Override
        public Collection<SimulatedTargetAllocation> getTargetAllocations() {
            return targetAllocations;
        }

        @Override
        public WithdrawalStrategy getWithdrawalStrategy() {
            // Requires the projection's withdrawal parameters to be present.
            return projection.withdrawalParameters().strategy();
        }

        @Override
        public WithdrawalPolicy getWithdrawalPolicy() {
            return withdrawalPolicy;
        }

        @Override
        public TaxEngine getTaxEngine() {
            return taxEngine;
        }

        @Override
        public TaxService getTaxService() {
            return taxService;
        }

        @Override
        public SimulatedUniverse getUniverse() {
            return universe;
        }

        @Override
        public WithdrawalStrategyService getWithdrawalStrategyService() {
            return withdrawalStrategyService;
        }

        @Override
        public BigDecimal getClearingBalance() {
            // Derived from the minor-unit field, which is the authoritative value.
            return MoneyMath.fromMinorUnits(clearingBalanceMinorUnits);
        }

        @Override
        public void updateClearingBalance(BigDecimal balance) {
            // The net-worth adjustment has to happen before the minor-unit field is overwritten,
            // because it reads the old balance through getClearingBalance. For example, going from
            // 1,000 to 1,250 adds 250 to net worth. After that, the cash buffer and the primary
            // cash member are updated to the same value.
            BigDecimal normalizedBalance = MoneyMath.money(balance);
            long newMinor = MoneyMath.toMinorUnits(normalizedBalance);
            replaceNetWorthContribution(getClearingBalance(), normalizedBalance);
            this.clearingBalanceMinorUnits = newMinor;
            universe.setClearingBalance(normalizedBalance);

            if (cashBuffer != null) {
                cashBuffer.setBalance(normalizedBalance);
            }

            // Update physical member representative
            SimulationMember m = (primaryCashMemberId != null) ? membersById.get(primaryCashMemberId) : null;
            if (m != null) {
                m.setBalance(normalizedBalance);
            }
        }

        @Override
        public BigDecimal getCashInterestRate() {
            return scenario.cashInterestRate();
        }

        @Override
        public Map<Long, BigDecimal> getPortfolioBalances() {
            // Builds a new map on every call that contains only portfolio members. Mortgage
            // balances are not included.
            Map<Long, BigDecimal> balances = new HashMap<>();
            for (SimulationMember member : membersById.values()) {
                balances.put(member.getId(), member.getBalance());
            }
            return balances;
        }

        @Override
        public BigDecimal getPortfolioBalance(Long memberId) {
            return getOrCreateMember(memberId).getBalance();
        }

        @Override
        public void updatePortfolioBalance(Long memberId, BigDecimal balance) {
            // The member must be a portfolio member. A previous null balance counts as zero, so
            // net worth moves by the full new balance.
            SimulationMember member = getOrCreateMember(memberId);
            BigDecimal normalizedBalance = MoneyMath.money(balance);
            BigDecimal old = (member.getBalance() != null) ? member.getBalance() : BigDecimal.ZERO;
            
            replaceNetWorthContribution(old, normalizedBalance);
            member.setBalance(normalizedBalance);
        }

        @Override
        public BigDecimal getRealEstateValue(Long preId) {
            return universe.getRealEstateValues().get(preId);
        }

        @Override
        public void updateRealEstateValue(Long preId, BigDecimal value) {
            // An unknown property id counts as an old value of zero, so the first update adds its
            // full value to net worth.
            BigDecimal normalizedValue = MoneyMath.money(value);
            BigDecimal old = universe.getRealEstateValues().getOrDefault(preId, BigDecimal.ZERO);
            replaceNetWorthContribution(old, normalizedValue);
            universe.getRealEstateValues().put(preId, normalizedValue);
        }

        /**
         * Adjusts the running total by the difference between new and old. For example, a total of
         * 100,000 with an update from 20,000 to 25,000 gives 105,000. The year-end rebuild in
         * updateTotalNetWorthCache resyncs the total.
         */
        private void replaceNetWorthContribution(BigDecimal oldValue, BigDecimal newValue) {
            MoneyMath.toMinorUnits(newValue);
            universe.setTotalNetWorth(getTotalNetWorth()
                    .subtract(MoneyMath.money(oldValue))
                    .add(newValue));
        }

        /**
         * Mortgage members store debt as a negative balance, and this returns it as a positive
         * amount. For example, a stored -300,000 is returned as 300,000. When there is no mortgage
         * for the id, the result is zero.
         */
        @Override
        public BigDecimal getMortgageBalance(Long preId) {
            SimulationMember m = mortgagesByRealEstateId.get(preId);
            return m != null ? m.getBalance().negate() : BigDecimal.ZERO;
        }

        /**
         * Callers pass the outstanding debt as a positive number, and it is stored negated. For
         * example, going from 300,000 to 290,000 stores -290,000 and raises net worth by 10,000.
         * Without a mortgage, a zero balance is ignored and any other value throws.
         */
        @Override
        public void updateMortgageBalance(Long preId, BigDecimal balance) {
            SimulationMember mortgage = mortgagesByRealEstateId.get(preId);
            if (mortgage == null) {
                if (balance.signum() == 0) {
                    return; // No mortgage was acquired, no repayment can be applied.
                }
                throw new IllegalArgumentException("Mortgage not found");
            }
            BigDecimal normalizedBalance = MoneyMath.money(balance.negate());
            replaceNetWorthContribution(mortgage.getBalance(), normalizedBalance);
            mortgage.setBalance(normalizedBalance);
        }

        /**
         * Returns a percentage with two decimals. For null or non-positive amounts, private assets
         * and unlisted classifications the result is zero. For qualified pension plans it divides
         * the estimated withdrawal tax by the amount. For example, 5,000 tax on 100,000 gives
         * 5.00. The couple flag is derived from all simulated personas.
         */
        @Override
        public BigDecimal getEffectiveTaxRate(SimulatedTargetPortfolio portfolio,
                                              SimulationEngineContext context,
                                              BigDecimal amount) {
            if (portfolio == null || amount == null || amount.signum() <= 0) {
                return BigDecimal.ZERO;
            }
            
            // Private assets carry no withdrawal tax
            if (portfolio.taxClassification() == TaxClassification.PRIVATE_ASSETS) {
                return BigDecimal.ZERO;
            }
            
            // Qualified pension plans (3a/2nd pillar) have a withdrawal tax
            if (portfolio.taxClassification() == TaxClassification.QUALIFIED_PENSION_PLAN ||
                portfolio.taxClassification() == TaxClassification.QUALIFIED_PENSION_PLAN_3A) {
                
                // Estimated rate in percent for the given amount
                boolean isMarried = taxService.isCoupleLikeSimulated(universe.getPersonaStates().values().stream()
                        .map(SimulatedPersonaState::getPersona)
                        .filter(Objects::nonNull)
                        .toList());
                
                BigDecimal taxAmount = taxService.calculatePensionWithdrawalTax(
                        amount, 
                        BigDecimal.ZERO, // no prior withdrawals are taken into account here
                        isMarried, 
                        context.getRegulatoryParameters());
                
                if (taxAmount != null && taxAmount.signum() > 0) {
                    return money(taxAmount.multiply(BigDecimal.valueOf(100))
                            .divide(amount, 2, ScalePolicy.MONEY_ROUNDING));
                }
            }
            
            return BigDecimal.ZERO;
        }


        /**
         * Returns null when nothing has been carried over for the persona.
         */
        @Override
        public BigDecimal getCarriedOverAhvNeDeduction(Long personaId) {
            return universe.getCarriedOverAhvNeDeductions().get(personaId);
        }

        @Override
        public void setCarriedOverAhvNeDeduction(Long personaId, BigDecimal amount) {
            universe.getCarriedOverAhvNeDeductions().put(personaId, amount);
        }

        @Override
        public boolean isInflationAdjustedOutput() {
            return projection.inflationAdjustedOutput();
        }

        @Override
        public Long getPrimaryCashMemberId() {
            return projection.householdContext() != null ? projection.householdContext().primaryCashMemberId() : null;
        }

        @Override
        public BigDecimal getTotalNetWorth() {
            return universe.getTotalNetWorth();
        }

        @Override
        public List<SimulatedRealEstate> getRealEstates() {
            return simulatedRealEstates;
        }

        @Override
        public BigDecimal getInitialRetirementNetWorth(Long personaId) {
            // The persona must have a state, otherwise this throws NullPointerException.
            return universe.getPersonaStates().get(personaId).getInitialRetirementNetWorth();
        }

        @Override
        public BigDecimal getHouseholdInitialRetirementBudget() {
            return universe.getHouseholdInitialRetirementBudget();
        }

        /**
         * Stores the budget together with the inflation factor and net-worth basis it refers to,
         * so the three values always change as a set.
         */
        @Override
        public void setHouseholdInitialRetirementBudget(BigDecimal budget, BigDecimal inflationFactor,
                                                        BigDecimal netWorthBasis) {
            universe.setHouseholdInitialRetirementBudget(budget);
            universe.setHouseholdInitialRetirementInflationFactor(inflationFactor);
            universe.setHouseholdInitialRetirementNetWorthBasis(netWorthBasis);
        }

        /**
         * Overwrites the same three values as setHouseholdInitialRetirementBudget, so a ratchet
         * replaces the budget baseline completely.
         */
        @Override
        public void triggerSwrRatchet(BigDecimal newBudget, BigDecimal inflationFactor,
                                      BigDecimal newNetWorthBasis) {
            universe.setHouseholdInitialRetirementBudget(newBudget);
            universe.setHouseholdInitialRetirementInflationFactor(inflationFactor);
            universe.setHouseholdInitialRetirementNetWorthBasis(newNetWorthBasis);
        }

        @Override
        public BigDecimal getHouseholdInitialRetirementNetWorthBasis() {
            return universe.getHouseholdInitialRetirementNetWorthBasis();
        }

        @Override
        public BigDecimal getHouseholdInitialRetirementInflationFactor() {
            return universe.getHouseholdInitialRetirementInflationFactor();
        }

        /**
         * Requires withdrawal parameters, and a missing buffer counts as zero.
         */
        @Override
        public BigDecimal getMinimumCashBuffer() {
            BigDecimal buffer = projection.withdrawalParameters().minimumCashBuffer();
            return buffer != null ? buffer : BigDecimal.ZERO;
        }

        @Override
        public BigDecimal getInitialRetirementInflationFactor(Long personaId) {
            return universe.getPersonaStates().get(personaId).getInitialRetirementInflationFactor();
        }

        /**
         * Changes only the running total. Clearing, member and property balances are left
         * untouched, and a null delta is ignored.
         */
        @Override
        public void updateNetWorth(BigDecimal delta) {
            if (delta == null) return;
            universe.setTotalNetWorth(getTotalNetWorth().add(MoneyMath.money(delta)));
        }

        /**
         * Each delta is normalized before it is added, so the monthly sum stays at money scale.
         */
        @Override
        public void registerOrganicDelta(BigDecimal delta) {
            this.monthlyOrganicDelta = this.monthlyOrganicDelta.add(MoneyMath.money(delta));
        }

        @Override
        public void registerMarketDelta(BigDecimal delta) {
            this.monthlyMarketDelta = this.monthlyMarketDelta.add(MoneyMath.money(delta));
        }

        public void resetMonthlyDeltas() {
            this.monthlyOrganicDelta = MoneyMath.money(BigDecimal.ZERO);
            this.monthlyMarketDelta = MoneyMath.money(BigDecimal.ZERO);
        }

        public BigDecimal getMonthlyOrganicDelta() {
            return monthlyOrganicDelta;
        }

        public BigDecimal getMonthlyMarketDelta() {
            return monthlyMarketDelta;
        }

        /**
         * Uses the regulatory parameters as evolved up to the current month.
         */
        @Override
        public BigDecimal calculateSocialSecurityDeduction(BigDecimal amount,
                                                           BigDecimal monthlyAlreadyPaid,
                                                           boolean isSelfEmployed,
                                                           boolean isRetired) {
            return taxService.calculateSocialSecurityDeduction(
                amount, monthlyAlreadyPaid, isSelfEmployed, isRetired, getRegulatoryParameters());
        }

        /**
         * Uses the regulatory parameters as evolved up to the current month, together with the
         * persona's age and the plan's configuration.
         */
        @Override
        public BigDecimal calculateBvgContribution(BigDecimal amount, int age,
                                                    SimulatedBvgConfig config) {
            return taxService.calculateBvgContribution(
                amount, age, config, getRegulatoryParameters());
        }
    }

}
