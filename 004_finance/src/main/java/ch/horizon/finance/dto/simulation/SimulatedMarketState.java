package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.util.FinanceMathUtil;

import java.math.BigDecimal;

/**
 * DTO: Holds the state of global market variables (e.g. Inflation).
 * Includes automatic tick logic for compounding growth.
 */
public class SimulatedMarketState {
    // Starts at 1.0. Represents the purchasing power index or rate accumulation.
    private BigDecimal cumulativeInflationFactor;

    // The monthly rate to apply per tick (derived from annual rate)
    private final BigDecimal monthlyInflationRate;

    public SimulatedMarketState(BigDecimal annualInflationRate) {
        this.cumulativeInflationFactor = BigDecimal.ONE;
        // A null annual rate means no inflation: the monthly rate is zero and tick() leaves the
        // factor at 1.
        this.monthlyInflationRate = annualInflationRate != null
                ? FinanceMathUtil.calculateGeometricMonthlyRate(annualInflationRate)
                : BigDecimal.ZERO;
    }

    /**
     * Compounds the inflation factor by one monthly step.
     */
    public void tick() {
        // Non-positive rates are skipped, so the factor never drops below 1. Example: 0.002 per
        // month gives 1.002, then 1.004004. The product is not rounded, so its scale grows each
        // tick.
        if (monthlyInflationRate.signum() > 0) {
            this.cumulativeInflationFactor = cumulativeInflationFactor.multiply(
                    BigDecimal.ONE.add(monthlyInflationRate));
        }
    }

    public BigDecimal getCumulativeInflationFactor() {
        return cumulativeInflationFactor;
    }

    public BigDecimal getMonthlyInflationRate() {
        return monthlyInflationRate;
    }
}
