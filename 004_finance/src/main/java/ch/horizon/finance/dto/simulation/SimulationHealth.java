/*
 * Collects a run's outcome: a success flag, failure month and reason, and two amounts each kept
 * both as BigDecimal and as long minor units.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.util.MoneyMath;

import java.math.BigDecimal;

/**
 * Encapsulates key metrics and status of a simulation run.
 */
public class SimulationHealth {
    /**
     * Starts as successful; only a caller setting it to false marks failure, and failure month and
     * reason stay null until set.
     */
    private boolean successful = true;
    private Integer failureMonth;
    private String failureReason;
    private BigDecimal lowestCashBuffer = BigDecimal.ZERO;
    private long lowestCashBufferMinorUnits;
    private BigDecimal endNetWorth = BigDecimal.ZERO;
    private long endNetWorthMinorUnits;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public Integer getFailureMonth() {
        return failureMonth;
    }

    public void setFailureMonth(Integer failureMonth) {
        this.failureMonth = failureMonth;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public BigDecimal getLowestCashBuffer() {
        // Falls back to the minor-unit copy when the BigDecimal field is null; both start at zero.
        return lowestCashBuffer != null ? lowestCashBuffer : MoneyMath.fromMinorUnits(lowestCashBufferMinorUnits);
    }

    public void setLowestCashBuffer(BigDecimal lowestCashBuffer) {
        // The value is normalized by MoneyMath.money first and the minor-unit copy is derived from
        // that normalized value, so the two fields match after a set.
        this.lowestCashBuffer = MoneyMath.money(lowestCashBuffer);
        this.lowestCashBufferMinorUnits = MoneyMath.toMinorUnits(this.lowestCashBuffer);
    }

    public BigDecimal getEndNetWorth() {
        return endNetWorth != null ? endNetWorth : MoneyMath.fromMinorUnits(endNetWorthMinorUnits);
    }

    public void setEndNetWorth(BigDecimal endNetWorth) {
        this.endNetWorth = MoneyMath.money(endNetWorth);
        this.endNetWorthMinorUnits = MoneyMath.toMinorUnits(this.endNetWorth);
    }
}
