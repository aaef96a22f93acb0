/*
 * Assembles one SimulationOutcome from a projection, a simulation result, report metrics and a
 * recommendation set, adding derived summaries for outcome, liquidity, risk, tax and retirement,
 * plus run metadata. create first replaces null metrics or a null recommendation set with empty
 * instances, so each builder reads them without checks. The projection and the simulation result
 * may still be null and are checked where they are used. Summaries copy metric values with missing
 * amounts turned into zero, and a few add boolean flags computed from thresholds. The
 * recommendation set is read only for its warning and critical counts.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.LiquiditySummary;
import ch.horizon.finance.dto.consulting.OutcomeSummary;
import ch.horizon.finance.dto.consulting.RecommendationSet;
import ch.horizon.finance.dto.consulting.RetirementSummary;
import ch.horizon.finance.dto.consulting.RiskSummary;
import ch.horizon.finance.dto.consulting.SimulationOutcome;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.consulting.SimulationRunMetadata;
import ch.horizon.finance.dto.consulting.SimulationRunStatus;
import ch.horizon.finance.dto.consulting.TaxSummary;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;

import java.math.BigDecimal;
import java.time.LocalDate;

import org.springframework.stereotype.Component;

/**
 * Baut die vollständige Simulationsausgabe aus Projection, Ergebnis,
 * Metriken und Empfehlungen zusammen.
 */
@Component
class SimulationOutcomeFactory {

    /**
     * Fixed labels written into the metadata record of every run.
     */
    private static final String ENGINE_VERSION = "finance-consulting-v2";
    private static final String ASSUMPTION_VERSION = "projection-report-model-v1";

    SimulationOutcome create(Projection projection,
                             SimulationResult simulationResult,
                             SimulationReportMetrics metrics,
                             RecommendationSet recommendationSet) {
        // Defaulting here means the builders below see an empty metrics object instead of null;
        // what its fields then hold depends on the no-argument constructor of
        // SimulationReportMetrics.
        SimulationReportMetrics safeMetrics = metrics != null ? metrics : new SimulationReportMetrics();
        RecommendationSet safeRecommendationSet = recommendationSet != null ? recommendationSet : new RecommendationSet();

        return new SimulationOutcome(
                simulationResult,
                safeMetrics,
                safeRecommendationSet,
                buildOutcomeSummary(safeMetrics),
                buildLiquiditySummary(safeMetrics, simulationResult),
                buildRiskSummary(safeMetrics, safeRecommendationSet),
                buildTaxSummary(safeMetrics),
                buildRetirementSummary(safeMetrics),
                buildRunMetadata(projection, simulationResult, safeRecommendationSet, safeMetrics)
        );
    }

    /**
     * The summary sentence depends only on the successful flag.
     */
    private OutcomeSummary buildOutcomeSummary(SimulationReportMetrics metrics) {
        return new OutcomeSummary(
                metrics.projectionName(),
                metrics.scenarioName(),
                metrics.baseCurrency(),
                metrics.successful(),
                nullSafe(metrics.initialAssets()),
                nullSafe(metrics.endNetWorth()),
                metrics.portfolioCount(),
                metrics.incomeSourceCount(),
                metrics.financialGoalCount(),
                metrics.successful()
                        ? "Der Plan erreicht das Lebensende ohne Kapitalverzehr."
                        : "Der Plan erreicht das Lebensende nicht ohne zusätzliche Maßnahmen."
        );
    }

    private LiquiditySummary buildLiquiditySummary(SimulationReportMetrics metrics,
                                                   SimulationResult simulationResult) {
        BigDecimal safetyMarginYears = nullSafe(metrics.safetyMarginYears());
        // True only when the result and its health are both present and report failure; a missing
        // result or health counts as not depleted.
        boolean capitalDepleted = simulationResult != null
                && simulationResult.getHealth() != null
                && !simulationResult.getHealth().isSuccessful();

        // The low-buffer flag means a margin under three years. Because a null margin becomes
        // zero, missing data is also flagged as low.
        return new LiquiditySummary(
                nullSafe(metrics.annualRetirementExpenses()),
                nullSafe(metrics.requiredCapital()),
                nullSafe(metrics.currentWithdrawalRate()),
                safetyMarginYears,
                safetyMarginYears.compareTo(new BigDecimal("3")) < 0,
                capitalDepleted
        );
    }

    private RiskSummary buildRiskSummary(SimulationReportMetrics metrics,
                                         RecommendationSet recommendationSet) {
        // The last flag is set for any positive purchasing power loss; a null or zero loss leaves
        // it false.
        return new RiskSummary(
                nullSafe(metrics.globalInflationRate()),
                nullSafe(metrics.unlinkedPurchasingPowerLoss()),
                metrics.planningHorizonYears(),
                metrics.failureAge(),
                recommendationSet.criticalCount(),
                recommendationSet.warningCount(),
                nullSafe(metrics.unlinkedPurchasingPowerLoss()).compareTo(BigDecimal.ZERO) > 0
        );
    }

    private TaxSummary buildTaxSummary(SimulationReportMetrics metrics) {
        return new TaxSummary(
                nullSafe(metrics.totalTaxesPaid()),
                nullSafe(metrics.totalIncomeTaxesPaid()),
                nullSafe(metrics.totalWealthTaxesPaid()),
                nullSafe(metrics.totalCapitalWithdrawalTaxesPaid()),
                nullSafe(metrics.totalPillar3aContributions()),
                nullSafe(metrics.totalBvgContributions())
        );
    }

    private RetirementSummary buildRetirementSummary(SimulationReportMetrics metrics) {
        return new RetirementSummary(
                metrics.personaCount(),
                metrics.planningHorizonYears(),
                metrics.failureAge(),
                nullSafe(metrics.annualRetirementExpenses()),
                nullSafe(metrics.requiredCapital()),
                metrics.successful()
        );
    }

    private SimulationRunMetadata buildRunMetadata(Projection projection,
                                                   SimulationResult simulationResult,
                                                   RecommendationSet recommendationSet,
                                                   SimulationReportMetrics metrics) {
        // Start and end dates come from the first and last snapshot, so a run with one snapshot
        // gets the same date twice; without snapshots both stay null.
        LocalDate startedAt = simulationResult != null && simulationResult.getSnapshots() != null && !simulationResult.getSnapshots().isEmpty()
                ? simulationResult.getSnapshots().get(0).getDate()
                : null;
        LocalDate finishedAt = simulationResult != null && simulationResult.getSnapshots() != null && !simulationResult.getSnapshots().isEmpty()
                ? simulationResult.getSnapshots().get(simulationResult.getSnapshots().size() - 1).getDate()
                : null;

        // Status is always COMPLETED here. The flagged count adds warnings and criticals, and
        // Math.toIntExact throws ArithmeticException if the sum exceeds the int range. Currency
        // prefers the metrics value, then the name of the projection's currency enum, else null. A
        // missing projection or id gives the run id "projection-transient".
        return new SimulationRunMetadata(
                projection != null && projection.getId() != null ? "projection-" + projection.getId() : "projection-transient",
                ENGINE_VERSION,
                simulationResult != null ? simulationResult.getCalculationDurationMs() : 0L,
                simulationResult != null && simulationResult.getSnapshots() != null ? simulationResult.getSnapshots().size() : 0,
                simulationResult != null && simulationResult.getHealth() != null && simulationResult.getHealth().isSuccessful(),
                startedAt,
                finishedAt,
                SimulationRunStatus.COMPLETED,
                Math.toIntExact(recommendationSet.warningCount() + recommendationSet.criticalCount()),
                ASSUMPTION_VERSION,
                metrics.baseCurrency() != null ? metrics.baseCurrency() : (projection != null && projection.getBaseCurrency() != null ? projection.getBaseCurrency().name() : null),
                projection != null && projection.isInflationAdjustedOutput() ? "INFLATION_ADJUSTED" : "STANDARD"
        );
    }

    /**
     * Same zero-for-null rule as in the recommendation factory, so BigDecimal amounts passed into
     * the summaries are zero rather than null.
     */
    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
