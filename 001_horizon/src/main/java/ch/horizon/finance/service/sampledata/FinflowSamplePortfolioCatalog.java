/*
 * Fixed current values for four sample portfolios, looked up by key and summed into a total; the
 * map is immutable.
 */
package ch.horizon.finance.service.sampledata;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Objects;

public final class FinflowSamplePortfolioCatalog {

    private static final Map<PortfolioKey, SnapshotValues> SNAPSHOT_VALUES = Map.of(
            PortfolioKey.CASH_ACCOUNT, new SnapshotValues("36400.00"),
            PortfolioKey.DEPOT, new SnapshotValues("126800.00"),
            PortfolioKey.PILLAR_3A, new SnapshotValues("71200.00"),
            PortfolioKey.PENSION_FUND, new SnapshotValues("248200.00")
    );

    private FinflowSamplePortfolioCatalog() {
    }

    public static SnapshotValues values(PortfolioKey key) {
        // A null key throws instead of returning null; every enum constant has an entry.
        return SNAPSHOT_VALUES.get(Objects.requireNonNull(key));
    }

    public static BigDecimal currentTotal() {
        // The sum does not depend on map order: 36400.00 + 126800.00 + 71200.00 + 248200.00 =
        // 482600.00.
        return SNAPSHOT_VALUES.values().stream()
                .map(SnapshotValues::currentValue)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    public enum PortfolioKey {
        CASH_ACCOUNT,
        DEPOT,
        PILLAR_3A,
        PENSION_FUND
    }

    public record SnapshotValues(BigDecimal currentValue) {
        /**
         * Parsing from a string keeps the exact decimal value and its two-digit scale.
         */
        private SnapshotValues(String currentValue) {
            this(new BigDecimal(currentValue));
        }
    }
}
