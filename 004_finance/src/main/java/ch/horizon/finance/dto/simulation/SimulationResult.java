/*
 * Collects the output of one simulation run: ordered snapshots, monthly net-worth and
 * inflation-factor series, a health record, an audit log, timing and report date. It reduces them
 * to a SimulationRunSummary. Each monthly decimal series has a parallel minor-unit series built
 * with MoneyMath.toMinorUnits. The add methods append to both series, while the setters replace
 * the decimal list and rebuild the minor-unit list from it. End wealth and total taxes are derived
 * from the snapshots on each call, not stored.
 */
package ch.horizon.finance.dto.simulation;

import ch.horizon.finance.model.util.MoneyMath;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class SimulationResult {
    /**
     * Fixed label carried by every result, with no setter.
     */
    private final String calculationVersion = "exact-monthly-4";
    private List<SimulationSnapshot> snapshots = new ArrayList<>();
    private List<BigDecimal> monthlyNetWorths = new ArrayList<>();
    private List<BigDecimal> monthlyInflationFactors = new ArrayList<>();
    /** Minor-unit series kept in step with the decimal series. */
    private final List<Long> monthlyNetWorthMinorUnits = new ArrayList<>();
    /**
     * Both minor-unit lists are final, so the setters clear and refill them instead of
     * reassigning.
     */
    private final List<Long> monthlyInflationFactorMinorUnits = new ArrayList<>();
    /**
     * Starts as a fresh instance, so toSummary only sees a null health after setHealth(null).
     */
    private SimulationHealth health = new SimulationHealth();
    private String auditTrailLog;
    private long calculationDurationMs;
    private java.time.LocalDate reportDate;

    public String getCalculationVersion() {
        return calculationVersion;
    }

    /**
     * Returns the live list, so adding through it also changes what getEndWealth and getTotalTaxes
     * see.
     */
    public List<SimulationSnapshot> getSnapshots() {
        return snapshots;
    }
    public void setSnapshots(List<SimulationSnapshot> snapshots) { this.snapshots = snapshots; }
    public long getCalculationDurationMs() {
        return calculationDurationMs;
    }
    public void setCalculationDurationMs(long calculationDurationMs) { this.calculationDurationMs = calculationDurationMs; }
    public java.time.LocalDate getReportDate() {
        return reportDate;
    }
    public void setReportDate(java.time.LocalDate reportDate) { this.reportDate = reportDate; }
    public List<BigDecimal> getMonthlyNetWorths() {
        return monthlyNetWorths;
    }
    /**
     * The given list is kept by reference and its values are not passed through MoneyMath.money,
     * while each minor-unit entry is computed from them. A null list leaves the minor-unit series
     * empty.
     */
    public void setMonthlyNetWorths(List<BigDecimal> monthlyNetWorths) {
        this.monthlyNetWorths = monthlyNetWorths;
        this.monthlyNetWorthMinorUnits.clear();
        if (monthlyNetWorths != null) {
            for (BigDecimal value : monthlyNetWorths) {
                monthlyNetWorthMinorUnits.add(MoneyMath.toMinorUnits(value));
            }
        }
    }
    public List<BigDecimal> getMonthlyInflationFactors() {
        return monthlyInflationFactors;
    }
    public void setMonthlyInflationFactors(List<BigDecimal> monthlyInflationFactors) {
        this.monthlyInflationFactors = monthlyInflationFactors;
        this.monthlyInflationFactorMinorUnits.clear();
        if (monthlyInflationFactors != null) {
            for (BigDecimal value : monthlyInflationFactors) {
                monthlyInflationFactorMinorUnits.add(MoneyMath.toMinorUnits(value));
            }
        }
    }
    public List<Long> getMonthlyNetWorthMinorUnits() {
        return monthlyNetWorthMinorUnits;
    }
    public List<Long> getMonthlyInflationFactorMinorUnits() {
        return monthlyInflationFactorMinorUnits;
    }
    public String getAuditTrailLog() {
        return auditTrailLog;
    }
    public void setAuditTrailLog(String auditTrailLog) { this.auditTrailLog = auditTrailLog; }

    public SimulationHealth getHealth() {
        return health;
    }
    public void setHealth(SimulationHealth health) { this.health = health; }

    public void addSnapshot(SimulationSnapshot snapshot) {
        this.snapshots.add(snapshot);
    }

    public void addMonthlyNetWorth(BigDecimal netWorth) {
        // Normalizes first and derives the minor-unit value from the normalized amount, so both
        // series hold the same figure at the same index.
        BigDecimal normalized = MoneyMath.money(netWorth);
        this.monthlyNetWorths.add(normalized);
        this.monthlyNetWorthMinorUnits.add(MoneyMath.toMinorUnits(normalized));
    }

    public void addMonthlyInflationFactor(BigDecimal inflationFactor) {
        // A null factor is stored as zero, and factors skip MoneyMath.money, unlike net worths.
        BigDecimal normalized = inflationFactor != null ? inflationFactor : BigDecimal.ZERO;
        this.monthlyInflationFactors.add(normalized);
        this.monthlyInflationFactorMinorUnits.add(MoneyMath.toMinorUnits(normalized));
    }

    public BigDecimal getEndWealth() {
        if (snapshots == null || snapshots.isEmpty()) return BigDecimal.ZERO;
        // Uses only the last snapshot, so snapshots must be added in time order for this to be the
        // end of the run.
        return MoneyMath.money(snapshots.get(snapshots.size() - 1).getTotalNetWorth());
    }

    public BigDecimal getTotalTaxes() {
        if (snapshots == null || snapshots.isEmpty()) return BigDecimal.ZERO;
        BigDecimal total = BigDecimal.ZERO;
        for (SimulationSnapshot snapshot : snapshots) {
            if (snapshot != null) {
                total = total.add(MoneyMath.money(snapshot.getTaxesPaid()));
            }
        }
        // Null snapshots are skipped, and the sum goes through minor units and back, so the total
        // keeps only the precision that conversion keeps.
        return MoneyMath.fromMinorUnits(MoneyMath.toMinorUnits(total));
    }

    public SimulationRunSummary toSummary() {
        // Without a health record the run counts as unsuccessful, failure month and reason are
        // null and the lowest cash buffer is zero.
        return new SimulationRunSummary(
                reportDate,
                calculationDurationMs,
                getEndWealth(),
                getTotalTaxes(),
                health != null && health.isSuccessful(),
                health != null ? health.getFailureMonth() : null,
                health != null ? health.getFailureReason() : null,
                health != null ? MoneyMath.money(health.getLowestCashBuffer()) : BigDecimal.ZERO
        );
    }

    public record SimulationRunSummary(
            LocalDate reportDate,
            long calculationDurationMs,
            BigDecimal endWealth,
            BigDecimal totalTaxes,
            boolean successful,
            Integer failureMonth,
            String failureReason,
            BigDecimal lowestCashBuffer
    ) {}
}
