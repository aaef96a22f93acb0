/*
 * Derives the figures for a simple retirement projection preview from preview metadata, simulation
 * snapshots and wealth amounts: nominal conversions, sensitivity deltas, portfolio shares, counts
 * and year spans. The class keeps no state, reads null amounts as zero through valueOrZero, and
 * reads missing metadata as an empty portfolio list through portfolios. Every portfolio aggregate
 * skips synthetic cash portfolios, so totals, shares, returns and counts cover only the selected
 * real portfolios. Some results feed others: investedShare is built on cashShare,
 * sensitivityTargetAgeDelta on weightedEffectiveReturn, and nominalValue takes its inflation
 * factor from the snapshot that lastSnapshot picks.
 */
package ch.horizon.ui.finance.view.projection;

import ch.horizon.finance.dto.simulation.SimulationSnapshot;
import ch.horizon.finance.model.portfolio.PortfolioType;
import ch.horizon.ui.finance.service.SimpleRetirementProjectionResult;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

/**
 * Derives the figures shown in the simple retirement projection preview.
 */
final class SimpleRetirementProjectionPresenter {

    /**
     * Scales a real delta by the ratio from nominalFactor and rounds to cents, e.g. 1000 ×
     * 1.10250000 = 1102.50; nominalFactor itself must not be null, because BigDecimal.multiply
     * throws on null.
     */
    BigDecimal nominalDelta(BigDecimal realDelta, BigDecimal nominalFactor) {
        return valueOrZero(realDelta)
                .multiply(nominalFactor)
                .setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Returns nominal divided by real at 8 decimals, e.g. 110250 / 100000 = 1.10250000; a zero or
     * null real value yields 1, so the result leaves amounts unchanged instead of dividing by
     * zero.
     */
    BigDecimal nominalFactor(BigDecimal realValue, BigDecimal nominalValue) {
        BigDecimal normalizedReal = valueOrZero(realValue);
        if (normalizedReal.signum() == 0) {
            return BigDecimal.ONE;
        }
        return valueOrZero(nominalValue).divide(normalizedReal, 8, RoundingMode.HALF_UP);
    }

    /**
     * Shows the loss if end wealth is discounted by one extra percent per year over the horizon;
     * e.g. 100000 over 10 years: 1.01^10 ≈ 1.104622, 100000 / 1.104622 ≈ 90528.70, delta ≈
     * -9471.30.
     */
    BigDecimal sensitivityInflationDelta(BigDecimal endWealth, int years) {
        if (years <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal normalizedEndWealth = valueOrZero(endWealth);
        // The factor is computed as a double and turned into a BigDecimal through its decimal
        // string, so it carries double precision.
        double factor = Math.pow(1.01, years);
        BigDecimal adjusted = normalizedEndWealth.divide(BigDecimal.valueOf(factor), 2, RoundingMode.HALF_UP);
        return adjusted.subtract(normalizedEndWealth);
    }

    /**
     * Lowers the return by one percent only on the invested share: the exponent is years × share /
     * 100, e.g. 10 years at 80% gives 0.99^8 ≈ 0.922745, so 100000 becomes 92274.47 and the delta
     * is -7725.53.
     */
    BigDecimal sensitivityReturnDelta(BigDecimal endWealth, int years, BigDecimal investedShare) {
        BigDecimal normalizedInvestedShare = valueOrZero(investedShare);
        // A zero, negative or null share, or a non-positive horizon, gives no sensitivity at all.
        if (years <= 0 || normalizedInvestedShare.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal normalizedEndWealth = valueOrZero(endWealth);
        double exponent = years * normalizedInvestedShare.divide(BigDecimal.valueOf(100), 6, RoundingMode.HALF_UP).doubleValue();
        BigDecimal adjusted = normalizedEndWealth.multiply(BigDecimal.valueOf(Math.pow(0.99, exponent)))
                .setScale(2, RoundingMode.HALF_UP);
        return adjusted.subtract(normalizedEndWealth);
    }

    /**
     * Estimates five extra years of real growth, (1 + return) / (1 + inflation), both given in
     * percent; e.g. 5% and 2% give 1.02941176^5 ≈ 1.15597, so 100000 gains about 15597.
     */
    BigDecimal sensitivityTargetAgeDelta(BigDecimal endWealth, SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal normalizedEndWealth = valueOrZero(endWealth);
        BigDecimal annualReturn = weightedEffectiveReturn(metadata).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
        BigDecimal annualInflation = valueOrZero(metadata.inflationRate()).divide(BigDecimal.valueOf(100), 8, RoundingMode.HALF_UP);
        BigDecimal inflationFactor = BigDecimal.ONE.add(annualInflation);
        // An inflation rate of -100% or lower would make the divisor zero or flip its sign, so the
        // delta falls back to zero.
        if (inflationFactor.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal annualRealGrowth = BigDecimal.ONE.add(annualReturn)
                .divide(inflationFactor, 8, RoundingMode.HALF_UP);
        BigDecimal adjusted = normalizedEndWealth.multiply(annualRealGrowth.pow(5))
                .setScale(2, RoundingMode.HALF_UP);
        return adjusted.subtract(normalizedEndWealth);
    }

    /**
     * Invested share in percent is 100 minus the cash share, floored at zero; with no portfolios
     * the cash share is 0, so the result is 100.
     */
    BigDecimal investedShare(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return BigDecimal.valueOf(100).subtract(cashShare(metadata)).max(BigDecimal.ZERO);
    }

    /**
     * Prefers the age difference (45 to 65 gives 20) and falls back to target year minus start
     * year; a negative span is clamped to 0.
     */
    int projectionYears(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        if (metadata == null) {
            return 0;
        }
        if (metadata.currentAge() != null && metadata.targetAge() != null) {
            return Math.max(0, metadata.targetAge() - metadata.currentAge());
        }
        if (metadata.simulationStart() != null && metadata.targetYear() != null) {
            return Math.max(0, metadata.targetYear() - metadata.simulationStart().getYear());
        }
        return 0;
    }

    /**
     * Start-value-weighted mean return at 4 decimals; e.g. 60000 at 4 and 40000 at 1 gives (240000
     * + 40000) / 100000 = 2.8000, and a null start value or return counts as zero.
     */
    BigDecimal weightedEffectiveReturn(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        List<SimpleRetirementProjectionResult.PortfolioBasis> portfolios = portfolios(metadata);
        BigDecimal total = portfolios.stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .map(SimpleRetirementProjectionResult.PortfolioBasis::baseStartValue)
                .map(this::valueOrZero)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal weighted = portfolios.stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .map(portfolio -> valueOrZero(portfolio.baseStartValue())
                        .multiply(valueOrZero(portfolio.effectiveReturn())))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return weighted.divide(total, 4, RoundingMode.HALF_UP);
    }

    /**
     * Cash accounts' share of the total start value in percent at 2 decimals, e.g. 20000 of 100000
     * gives 20.00; a non-positive total gives 0.
     */
    BigDecimal cashShare(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        List<SimpleRetirementProjectionResult.PortfolioBasis> portfolios = portfolios(metadata);
        BigDecimal total = portfolios.stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .map(SimpleRetirementProjectionResult.PortfolioBasis::baseStartValue)
                .map(this::valueOrZero)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        if (total.signum() <= 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal cash = portfolios.stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .filter(portfolio -> portfolio.type() == PortfolioType.CASH_ACCOUNT)
                .map(SimpleRetirementProjectionResult.PortfolioBasis::baseStartValue)
                .map(this::valueOrZero)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return cash.multiply(BigDecimal.valueOf(100)).divide(total, 2, RoundingMode.HALF_UP);
    }

    /**
     * Counts distinct non-null currencies, so portfolios without a currency add nothing to the
     * count.
     */
    long currencyCount(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return portfolios(metadata).stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .map(SimpleRetirementProjectionResult.PortfolioBasis::currency)
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /**
     * Change as a percentage of start wealth at 2 decimals, e.g. 5000 on 80000 gives 6.25; a zero
     * or null start gives 0.
     */
    BigDecimal realChangePercentage(BigDecimal startWealth, BigDecimal change) {
        BigDecimal start = valueOrZero(startWealth);
        if (start.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return valueOrZero(change)
                .multiply(BigDecimal.valueOf(100))
                .divide(start, 2, RoundingMode.HALF_UP);
    }

    BigDecimal totalStartValue(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return portfolios(metadata).stream()
                .filter(portfolio -> !portfolio.syntheticCashPortfolio())
                .map(SimpleRetirementProjectionResult.PortfolioBasis::baseStartValue)
                .filter(Objects::nonNull)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Counts every non-synthetic portfolio, including those with a null start value that add
     * nothing to totalStartValue.
     */
    long selectedPortfolioCount(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return portfolios(metadata).stream().filter(portfolio -> !portfolio.syntheticCashPortfolio()).count();
    }

    /**
     * False when metadata is missing, but true when the rate is null, since a null rate is read as
     * zero.
     */
    boolean isZeroInflation(SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return metadata != null && valueOrZero(metadata.inflationRate()).signum() == 0;
    }

    /**
     * Null for a null or empty list, otherwise the final element, which nominalValue can then
     * take.
     */
    SimulationSnapshot lastSnapshot(List<SimulationSnapshot> snapshots) {
        return snapshots == null || snapshots.isEmpty() ? null : snapshots.getLast();
    }

    /**
     * A missing snapshot or factor uses 1, so the nominal value equals the real value rounded to
     * cents.
     */
    BigDecimal nominalValue(BigDecimal realValue, SimulationSnapshot snapshot) {
        BigDecimal factor = snapshot == null || snapshot.getCumulativeInflationFactor() == null
                ? BigDecimal.ONE
                : snapshot.getCumulativeInflationFactor();
        return valueOrZero(realValue).multiply(factor).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Both values are rounded to cents before compareTo, which ignores scale, so only differences
     * of at least a rounded cent count.
     */
    boolean hasNominalDifference(BigDecimal realValue, BigDecimal nominalValue) {
        BigDecimal real = valueOrZero(realValue).setScale(2, RoundingMode.HALF_UP);
        BigDecimal nominal = valueOrZero(nominalValue).setScale(2, RoundingMode.HALF_UP);
        return real.compareTo(nominal) != 0;
    }

    int year(LocalDate date) {
        return date != null ? date.getYear() : 0;
    }

    BigDecimal valueOrZero(BigDecimal value) {
        return value != null ? value : BigDecimal.ZERO;
    }

    private List<SimpleRetirementProjectionResult.PortfolioBasis> portfolios(
            SimpleRetirementProjectionResult.PreviewMetadata metadata) {
        return metadata == null || metadata.portfolios() == null ? List.of() : metadata.portfolios();
    }
}
