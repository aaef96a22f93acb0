/*
 * Turns a list of portfolio overview DTOs into a presentation for the overview screen. Each
 * non-null DTO becomes an Item that carries its fields plus one chosen primary action, and the
 * finished items are then summed up into metrics. The metrics use the same task checks from
 * PortfolioTask that decide the primary action, so the counts and the per-row actions stay in
 * step.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;

final class PortfolioOverviewPresenter {

    PortfolioOverviewPresentation present(List<PortfolioOverviewItemDTO> source) {
        // A null source is treated as an empty list, and null elements are dropped, so the metrics
        // count only real items and an empty input still yields zeroed metrics.
        List<PortfolioOverviewPresentation.Item> items = (source != null ? source : List.<PortfolioOverviewItemDTO>of()).stream()
                .filter(Objects::nonNull)
                .map(this::item)
                .toList();
        // The metrics are computed from the mapped items rather than the DTOs, so the counts use
        // exactly the values each row shows.
        return new PortfolioOverviewPresentation(items, null, metrics(items));
    }

    private PortfolioOverviewPresentation.Item item(PortfolioOverviewItemDTO item) {
        return new PortfolioOverviewPresentation.Item(
                item.portfolioId(), item.name(), item.type(), item.currency(), item.currentValue(), item.valuationDate(),
                item.stale(), item.allocationMissing(), item.allocationTotalPercentage(), item.allocationReviewRequired(),
                primaryAction(item));
    }

    /**
     * Checks in priority order: a missing or stale value wins, then allocation, and otherwise
     * details. For example, an item with a null currentValue gets VALUE even when its allocation
     * is also missing.
     */
    private PortfolioOverviewPresentation.PrimaryAction primaryAction(PortfolioOverviewItemDTO item) {
        if (item.currentValue() == null || item.stale()) {
            return PortfolioOverviewPresentation.PrimaryAction.VALUE;
        }
        BigDecimal allocationTotal = item.allocationTotalPercentage();
        if (PortfolioTask.needsAllocation(item.allocationMissing(), item.allocationReviewRequired(),
                allocationTotal)) {
            return PortfolioOverviewPresentation.PrimaryAction.ALLOCATION;
        }
        return PortfolioOverviewPresentation.PrimaryAction.DETAILS;
    }

    private PortfolioOverviewPresentation.Metrics metrics(List<PortfolioOverviewPresentation.Item> items) {
        // valued counts the items that have a value, and current counts those that are also not
        // stale. With three items (one null value, one stale, one fresh), valued is 2 and current
        // is 1.
        long valued = items.stream().filter(item -> item.currentValue() != null).count();
        long current = items.stream().filter(item -> item.currentValue() != null && !item.stale()).count();
        long stale = items.stream().filter(PortfolioTask.STALE_VALUE::matches).count();
        long allocationTasks = items.stream().filter(PortfolioTask.ALLOCATION::matches).count();
        // This is the earliest valuation date, ignoring items without one, and it is null when no
        // item has a date.
        LocalDate oldest = items.stream()
                .map(PortfolioOverviewPresentation.Item::valuationDate)
                .filter(Objects::nonNull)
                .min(LocalDate::compareTo)
                .orElse(null);
        return new PortfolioOverviewPresentation.Metrics(
                items.size(), valued, current, stale, allocationTasks, oldest);
    }
}
