/*
 * Pairs a baseline and a proposal simulation result with four comparison metrics. The metrics
 * start at zero and are filled in through setters. The class computes nothing itself: whoever
 * builds it must set the metrics after construction, or the getters keep reporting zero. The two
 * results are fixed at construction, while the metric fields stay mutable.
 */
package ch.horizon.finance.dto.simulation;

import java.math.BigDecimal;

/**
 * Vergleichsbericht zwischen zwei Simulationsläufen.
 */
public class ComparisonResult {

    /**
     * Both runs are final, so a comparison always refers to the pair it was created with.
     */
    private final SimulationResult baseline;
    private final SimulationResult proposal;

    /**
     * Zero defaults make an unset metric read as no difference rather than as null.
     */
    private BigDecimal deltaFinalNetWorth = BigDecimal.ZERO;
    private BigDecimal deltaLiquidityYears = BigDecimal.ZERO;
    private BigDecimal taxSavings = BigDecimal.ZERO;
    private BigDecimal monteCarloSuccessDelta = BigDecimal.ZERO;

    public ComparisonResult(SimulationResult baseline, SimulationResult proposal) {
        this.baseline = baseline;
        this.proposal = proposal;
    }

    public SimulationResult getBaseline() {
        return baseline;
    }

    public SimulationResult getProposal() {
        return proposal;
    }

    /**
     * Delta des finalen Nettovermögens.
     */
    public BigDecimal getDeltaFinalNetWorth() {
        return deltaFinalNetWorth;
    }

    /**
     * Setters store whatever they are given, including null, which replaces the zero default.
     */
    public void setDeltaFinalNetWorth(BigDecimal deltaFinalNetWorth) {
        this.deltaFinalNetWorth = deltaFinalNetWorth;
    }

    /**
     * Delta der Liquiditätsdauer in Jahren.
     */
    public BigDecimal getDeltaLiquidityYears() {
        return deltaLiquidityYears;
    }

    public void setDeltaLiquidityYears(BigDecimal deltaLiquidityYears) {
        this.deltaLiquidityYears = deltaLiquidityYears;
    }

    /**
     * Steuerersparnis.
     */
    public BigDecimal getTaxSavings() {
        return taxSavings;
    }

    public void setTaxSavings(BigDecimal taxSavings) {
        this.taxSavings = taxSavings;
    }

    /**
     * Differenz der Erfolgsquote im Monte Carlo Test.
     */
    public BigDecimal getMonteCarloSuccessDelta() {
        return monteCarloSuccessDelta;
    }

    public void setMonteCarloSuccessDelta(BigDecimal monteCarloSuccessDelta) {
        this.monteCarloSuccessDelta = monteCarloSuccessDelta;
    }
}
