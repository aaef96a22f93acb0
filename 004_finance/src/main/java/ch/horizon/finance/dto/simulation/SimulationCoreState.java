/*
 * Immutable snapshot of a run's totals in long minor units; each with-method returns a new copy
 * that swaps one group of values and keeps the start net worth.
 */
package ch.horizon.finance.dto.simulation;

/**
 * Aggregate core state of the simulation universe in integer minor units.
 */
public record SimulationCoreState(
        long startNetWorthMinorUnits,
        long clearingBalanceMinorUnits,
        long totalNetWorthMinorUnits,
        long monthlyOrganicDeltaMinorUnits,
        long monthlyMarketDeltaMinorUnits,
        long monthlyTaxesMinorUnits) {

    /**
     * Replaces only the three monthly deltas, leaving clearing balance and total net worth as they
     * were.
     */
    public SimulationCoreState withMonthlyDeltas(
            long organicMinorUnits,
            long marketMinorUnits,
            long taxesMinorUnits) {
        return new SimulationCoreState(
                this.startNetWorthMinorUnits,
                this.clearingBalanceMinorUnits,
                this.totalNetWorthMinorUnits,
                organicMinorUnits,
                marketMinorUnits,
                taxesMinorUnits);
    }

    /**
     * Replaces clearing balance and total net worth while carrying the monthly deltas over
     * unchanged.
     */
    public SimulationCoreState withEndState(
            long clearingMinorUnits,
            long totalNetWorthMinorUnits) {
        return new SimulationCoreState(
                this.startNetWorthMinorUnits,
                clearingMinorUnits,
                totalNetWorthMinorUnits,
                this.monthlyOrganicDeltaMinorUnits,
                this.monthlyMarketDeltaMinorUnits,
                this.monthlyTaxesMinorUnits);
    }
}
