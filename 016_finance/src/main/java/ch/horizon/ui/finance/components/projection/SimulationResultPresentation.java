/*
 * Turns a SimulationResult into the figures that tables and overlays show: end wealth net of
 * deferred tax, summed taxes, the first month liquidity failed, and whether liquidity is known at
 * all. Every money value passes through amount, which converts between nominal and
 * purchasing-power figures with each snapshot's cumulative inflation factor, and only when the
 * stored convention differs from the requested one. coveredMonths builds on from to count months
 * up to the failure or past the last snapshot. compatible decides whether two projections share
 * plan, start, target year and currency.
 */
package ch.horizon.ui.finance.components.projection;

import ch.horizon.finance.dto.simulation.SimulationHealth;
import ch.horizon.finance.dto.simulation.SimulationResult;
import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.projection.Projection;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

/** Shared table and overlay values with one inflation convention. */
public record SimulationResultPresentation(BigDecimal endWealth, BigDecimal taxes,
                                           LocalDate firstLiquidityFailure, boolean liquidityKnown) {

    public static SimulationResultPresentation from(Projection projection, SimulationResult result) {
        // Defaults to purchasing power, the convention used by coveredMonths.
        return from(projection, result, true);
    }

    public static SimulationResultPresentation from(Projection projection, SimulationResult result,
                                                    boolean purchasingPower) {
        // A null or empty result gives all-null figures with liquidityKnown false, so callers can
        // show placeholders instead of failing.
        if (result == null || result.getSnapshots().isEmpty()) {
            return new SimulationResultPresentation(null, null, null, false);
        }
        List<SimulationSnapshot> snapshots = result.getSnapshots();
        SimulationHealth health = result.getHealth();
        // failureMonth is an offset from the first day of the simulation start month; for example
        // a start of 2025-03-17 with failureMonth 5 gives 2025-08-01.
        LocalDate firstLiquidityFailure = health != null && health.getFailureMonth() != null
                ? projection.getSimulationStart().withDayOfMonth(1).plusMonths(health.getFailureMonth())
                : null;
        // Liquidity counts as known when the run succeeded or a failure month exists; health that
        // reports neither leaves it unknown.
        return new SimulationResultPresentation(
                wealth(snapshots.getLast(), projection.isInflationAdjustedOutput(), purchasingPower),
                taxes(result, projection.isInflationAdjustedOutput(), purchasingPower,
                        SimulationSnapshot::getTaxesPaid),
                firstLiquidityFailure,
                health != null && (health.isSuccessful() || firstLiquidityFailure != null));
    }

    /** Net worth minus deferred tax liability, in purchasing power. */
    public static BigDecimal realWealth(SimulationSnapshot snapshot, boolean alreadyAdjusted) {
        return wealth(snapshot, alreadyAdjusted, true);
    }

    /** Net worth minus deferred tax liability, in the requested convention. */
    public static BigDecimal wealth(SimulationSnapshot snapshot, boolean alreadyAdjusted,
                                    boolean purchasingPower) {
        return amount(snapshot,
                snapshot.getTotalNetWorth().subtract(snapshot.getTotalDeferredTaxLiability()),
                alreadyAdjusted, purchasingPower);
    }

    public static BigDecimal amount(SimulationSnapshot snapshot, BigDecimal value,
                                    boolean alreadyAdjusted, boolean purchasingPower) {
        if (value == null) {
            return null;
        }
        // When the stored convention already matches the requested one, the value passes through
        // unchanged and no inflation factor is needed.
        if (alreadyAdjusted == purchasingPower) {
            return value;
        }
        BigDecimal factor = snapshot.getCumulativeInflationFactor();
        // A missing or non-positive factor yields null instead of dividing by zero or flipping the
        // sign.
        if (factor == null || factor.signum() <= 0) {
            return null;
        }
        // Nominal to real divides by the factor and real to nominal multiplies, both rounded to 2
        // decimals; for example 110000 with factor 1.10 gives 100000.00 in purchasing power.
        return purchasingPower
                ? value.divide(factor, 2, RoundingMode.HALF_UP)
                : value.multiply(factor).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Sums the chosen per-snapshot value over every snapshot, converting each with its own factor,
     * so later amounts are deflated more than early ones.
     */
    public static BigDecimal taxes(SimulationResult result, boolean alreadyAdjusted,
                                   boolean purchasingPower,
                                   Function<SimulationSnapshot, BigDecimal> source) {
        if (result == null || result.getSnapshots().isEmpty()) {
            return null;
        }
        BigDecimal total = BigDecimal.ZERO;
        for (SimulationSnapshot snapshot : result.getSnapshots()) {
            BigDecimal value = amount(snapshot, source.apply(snapshot), alreadyAdjusted, purchasingPower);
            if (value == null) {
                // One unconvertible snapshot makes the whole total null rather than a misleading
                // partial sum.
                return null;
            }
            total = total.add(value);
        }
        return total;
    }

    /** Discrete liquidity months are not interpolated into partial-year precision. */
    public static Long coveredMonths(Projection projection, SimulationResult result) {
        // Only the liquidity fields of this presentation are used, so the wealth convention does
        // not matter here.
        SimulationResultPresentation percentile = from(projection, result);
        if (!percentile.liquidityKnown() || result == null || result.getSnapshots().isEmpty()) {
            return null;
        }
        // The end is exclusive: the failure month, or else the month after the last snapshot; for
        // example start 2025-01-10 and last snapshot 2025-12-31 give 2025-01-01 to 2026-01-01,
        // which is 12 months.
        LocalDate endExclusive = percentile.firstLiquidityFailure() != null
                ? percentile.firstLiquidityFailure()
                : result.getSnapshots().getLast().getDate().withDayOfMonth(1).plusMonths(1);
        return ChronoUnit.MONTHS.between(projection.getSimulationStart().withDayOfMonth(1),
                endExclusive);
    }

    /** Shared plan and simulation inputs must match. */
    public static boolean compatible(Projection baseline, Projection variant) {
        // Distinct non-null ids are required, so a projection is never compatible with itself; the
        // variant's plan id, start and target year are compared against baseline values already
        // checked non-null, so a null on the variant side fails.
        return baseline != null && variant != null && baseline.getId() != null && variant.getId() != null
                && !baseline.getId().equals(variant.getId())
                && baseline.getFinancialPlan() != null && variant.getFinancialPlan() != null
                && baseline.getFinancialPlan().getId() != null
                && baseline.getSimulationStart() != null && baseline.getTargetYear() != null
                && baseline.getBaseCurrency() != null
                && Objects.equals(baseline.getFinancialPlan().getId(), variant.getFinancialPlan().getId())
                && Objects.equals(baseline.getSimulationStart(), variant.getSimulationStart())
                && Objects.equals(baseline.getTargetYear(), variant.getTargetYear())
                && baseline.getBaseCurrency() == variant.getBaseCurrency();
    }
}
