/*
 * Compares a baseline projection with a proposal by simulating both, deriving report metrics for
 * each, and reducing them to deltas plus a readable summary. analyze fills a ComparisonResult with
 * the deltas. buildSummary then reads those deltas and the two success flags to choose the
 * headline and the list of drivers. Missing metric and tax values count as zero throughout.
 */
package ch.horizon.finance.service.consulting;

import ch.horizon.finance.dto.consulting.ComparisonAnalysis;
import ch.horizon.finance.dto.consulting.ComparisonSummary;
import ch.horizon.finance.dto.consulting.SimulationReportMetrics;
import ch.horizon.finance.dto.simulation.ComparisonResult;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.model.projection.Projection;
import ch.horizon.finance.service.projection.ProjectionCalculationService;
import ch.horizon.finance.service.simulation.SimulationReportDataService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * Projection-orientierte Vergleichslogik auf Basis von Simulationsergebnissen und Kennzahlen.
 */
@Component
public class ProjectionComparisonAnalyzer {

    private final ProjectionCalculationService calculationService;
    private final SimulationReportDataService reportDataService;

    public ProjectionComparisonAnalyzer(ProjectionCalculationService calculationService,
                                        SimulationReportDataService reportDataService) {
        this.calculationService = calculationService;
        this.reportDataService = reportDataService;
    }

    /**
     * Vergleicht Baseline und Vorschlag auf Basis vollstaendiger Simulationslaeufe.
     */
    public ComparisonAnalysis analyze(Projection baselineProjection, Projection proposalProjection) {
        // If either side is missing, no simulation runs and both parts of the analysis are null,
        // so callers must handle a null result and a null summary.
        if (baselineProjection == null || proposalProjection == null) {
            return new ComparisonAnalysis(null, null);
        }

        // Both runs use no progress listener, and each result feeds only its own projection's
        // metrics.
        SimulationResult baselineResult = calculationService.calculate(baselineProjection, null);
        SimulationResult proposalResult = calculationService.calculate(proposalProjection, null);
        SimulationReportMetrics baselineMetrics = reportDataService.generateMetrics(baselineProjection, baselineResult);
        SimulationReportMetrics proposalMetrics = reportDataService.generateMetrics(proposalProjection, proposalResult);

        ComparisonResult result = new ComparisonResult(baselineResult, proposalResult);

        // Deltas are proposal minus baseline, so a positive value means the proposal ends richer.
        // For example, 1,200,000 against 1,000,000 gives +200,000.
        BigDecimal finalNetWorthBaseline = nullSafe(baselineMetrics.endNetWorth());
        BigDecimal finalNetWorthProposal = nullSafe(proposalMetrics.endNetWorth());
        result.setDeltaFinalNetWorth(finalNetWorthProposal.subtract(finalNetWorthBaseline));

        // The liquidity delta uses the same sign rule on the safety margin in years, for example
        // 8.5 against 6 years gives 2.5.
        BigDecimal safetyBaseline = nullSafe(baselineMetrics.safetyMarginYears());
        BigDecimal safetyProposal = nullSafe(proposalMetrics.safetyMarginYears());
        result.setDeltaLiquidityYears(safetyProposal.subtract(safetyBaseline));

        // Tax savings reverse the order to baseline minus proposal, so lower taxes under the
        // proposal give a positive number. For example, 300,000 against 260,000 yields 40,000.
        BigDecimal totalTaxesBaseline = nullSafe(baselineResult.getTotalTaxes());
        BigDecimal totalTaxesProposal = nullSafe(proposalResult.getTotalTaxes());
        result.setTaxSavings(totalTaxesBaseline.subtract(totalTaxesProposal));
        // This analyzer always reports the Monte Carlo success delta as zero.
        result.setMonteCarloSuccessDelta(BigDecimal.ZERO);

        return new ComparisonAnalysis(result, buildSummary(result, baselineMetrics, proposalMetrics));
    }

    private ComparisonSummary buildSummary(ComparisonResult result,
                                           SimulationReportMetrics baselineMetrics,
                                           SimulationReportMetrics proposalMetrics) {
        // Because && binds tighter than ||, the proposal counts as an improvement if it turns a
        // failing baseline into a success or if any single delta is positive. For example, +50,000
        // net worth with -1 liquidity year still counts as improving.
        boolean proposalImprovesOutcome = proposalMetrics.successful() && !baselineMetrics.successful()
            || result.getDeltaFinalNetWorth().compareTo(BigDecimal.ZERO) > 0
            || result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) > 0
            || result.getTaxSavings().compareTo(BigDecimal.ZERO) > 0;

        // Each non-zero delta becomes one driver line. stripTrailingZeros with toPlainString
        // prints 1500.00 as 1500 and 2.50 as 2.5, without exponent notation. Zero deltas are left
        // out whatever their scale, because compareTo ignores scale.
        List<String> drivers = new ArrayList<>();
        if (result.getDeltaFinalNetWorth().compareTo(BigDecimal.ZERO) != 0) {
            drivers.add("Endvermögen: " + result.getDeltaFinalNetWorth().stripTrailingZeros().toPlainString());
        }
        if (result.getDeltaLiquidityYears().compareTo(BigDecimal.ZERO) != 0) {
            drivers.add("Liquiditätsreserve: " + result.getDeltaLiquidityYears().stripTrailingZeros().toPlainString() + " Jahre");
        }
        if (result.getTaxSavings().compareTo(BigDecimal.ZERO) != 0) {
            drivers.add("Steuerersparnis: " + result.getTaxSavings().stripTrailingZeros().toPlainString());
        }
        // A change in the success flag adds a driver in either direction, and an unchanged flag
        // adds nothing.
        if (proposalMetrics.successful() != baselineMetrics.successful()) {
            drivers.add(proposalMetrics.successful()
                ? "Vorschlag erreicht das Lebensende ohne Kapitalverzehr"
                : "Vorschlag verliert die Zielerreichung gegenüber der Baseline");
        }

        // The improvement test is checked first. If it fails, no drivers means no difference at
        // all. Any remaining driver can only come from a negative delta or a lost success, so the
        // headline reports a worsening.
        String headline = proposalImprovesOutcome
            ? "Der Vorschlag verbessert die finanzielle Zielerreichung gegenüber der Baseline."
            : drivers.isEmpty()
                ? "Zwischen Baseline und Vorschlag ergibt sich kein materieller Unterschied."
                : "Der Vorschlag verschlechtert mindestens eine zentrale Zielgröße.";

        return new ComparisonSummary(
            result.getDeltaFinalNetWorth(),
            result.getDeltaLiquidityYears(),
            result.getTaxSavings(),
            proposalImprovesOutcome,
            headline,
            drivers
        );
    }

    /**
     * Treats a missing amount as zero, so the subtractions and comparisons in this class never see
     * null.
     */
    private BigDecimal nullSafe(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
