/*
 * Holds an immutable, serializable snapshot of portfolio overview data: item rows, a lookup of
 * those rows by portfolio id, and aggregate metrics. The compact constructor replaces null parts
 * with empty ones and copies the collections, and it builds the lookup from the items when none is
 * given.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.core.model.Currency;
import ch.horizon.finance.model.portfolio.PortfolioType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Display-ready freeze of allocation-aware portfolio data.
 */
record PortfolioOverviewPresentation(
        List<Item> items,
        Map<Long, Item> itemsById,
        Metrics metrics) implements Serializable {

    PortfolioOverviewPresentation {
        // List.copyOf makes an unmodifiable copy and throws on null elements.
        items = items == null ? List.of() : List.copyOf(items);
        // A null map is derived from the items; a given map is copied as is, so it is not checked
        // against items.
        itemsById = itemsById == null ? index(items) : Map.copyOf(itemsById);
        metrics = metrics != null ? metrics : Metrics.empty();
    }

    static PortfolioOverviewPresentation empty() {
        return new PortfolioOverviewPresentation(List.of(), Map.of(), Metrics.empty());
    }

    /**
     * Items without a portfolio id are left out; with a duplicate id the later item wins because
     * put overwrites. Map.copyOf does not keep the insertion order.
     */
    private static Map<Long, Item> index(List<Item> items) {
        var indexed = new LinkedHashMap<Long, Item>();
        items.stream()
                .filter(item -> item.portfolioId() != null)
                .forEach(item -> indexed.put(item.portfolioId(), item));
        return Map.copyOf(indexed);
    }

    record Item(
            Long portfolioId,
            String name,
            PortfolioType type,
            Currency currency,
            BigDecimal currentValue,
            LocalDate valuationDate,
            boolean stale,
            boolean allocationMissing,
            BigDecimal allocationTotalPercentage,
            boolean allocationReviewRequired,
            PrimaryAction primaryAction) implements Serializable {
    }

    record Metrics(
            int portfolioCount,
            long valuedCount,
            long currentCount,
            long staleCount,
            long allocationTaskCount,
            LocalDate oldestValuationDate) implements Serializable {

        /**
         * No portfolios: all counts zero and no oldest valuation date.
         */
        private static Metrics empty() {
            return new Metrics(0, 0L, 0L, 0L, 0L, null);
        }
    }

    enum PrimaryAction {
        VALUE,
        ALLOCATION,
        DETAILS,
        RETRY
    }
}
