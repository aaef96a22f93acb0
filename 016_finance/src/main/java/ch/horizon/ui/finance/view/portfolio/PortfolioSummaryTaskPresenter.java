/*
 * Derives the to-do tasks of the portfolio summary from the summary DTO and the overview rows, and
 * groups them for display. present stops early in three cases: nothing on a load failure or
 * missing summary, one create task when there are no portfolios, and one overview-unavailable task
 * when the overview failed. Otherwise it runs one pass per check in a fixed order, so tasks come
 * out ordered by type. group then merges allocation reviews into the incomplete-allocation group
 * and keeps one task per portfolio in each group.
 */
package ch.horizon.ui.finance.view.portfolio;

import ch.horizon.finance.dto.portfolio.PortfolioOverviewItemDTO;
import ch.horizon.finance.dto.portfolio.PortfolioSummaryDTO;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortfolioSummaryTaskPresenter {
    /**
     * Overload for callers without an overview status; it treats the overview as loaded.
     */
    public List<Task> present(PortfolioSummaryDTO summary,
                              List<PortfolioOverviewItemDTO> overview,
                              boolean loadFailed) {
        return present(summary, overview, loadFailed, false);
    }

    public List<Task> present(PortfolioSummaryDTO summary,
                              List<PortfolioOverviewItemDTO> overview,
                              boolean loadFailed,
                              boolean overviewLoadFailed) {
        if (loadFailed || summary == null) {
            return List.of();
        }
        // Checked before overviewLoadFailed, so a summary with zero portfolios always yields only
        // the create task.
        if (summary.getPortfolioCount() <= 0) {
            return List.of(new Task(TaskType.CREATE_PORTFOLIO, null));
        }
        if (overviewLoadFailed) {
            return List.of(new Task(TaskType.OVERVIEW_UNAVAILABLE, null));
        }

        var items = overview != null ? overview : List.<PortfolioOverviewItemDTO>of();
        List<Task> tasks = new ArrayList<>();
        // One row can yield tasks of several types; a row with a blank name and no value gets both
        // REQUIRED_DATA_MISSING and VALUE_MISSING.
        items.stream()
                .filter(this::hasMissingMandatoryData)
                .map(item -> new Task(TaskType.REQUIRED_DATA_MISSING, item))
                .forEach(tasks::add);
        items.stream()
                .filter(item -> item.currentValue() == null)
                .map(item -> new Task(TaskType.VALUE_MISSING, item))
                .forEach(tasks::add);
        // Stale counts only when a value exists, so a row never gets both VALUE_MISSING and
        // VALUE_STALE.
        items.stream()
                .filter(item -> item.currentValue() != null && item.stale())
                .map(item -> new Task(TaskType.VALUE_STALE, item))
                .forEach(tasks::add);
        items.stream()
                .filter(PortfolioOverviewItemDTO::allocationReviewRequired)
                .map(item -> new Task(TaskType.ALLOCATION_REVIEW, item))
                .forEach(tasks::add);
        // Rows already flagged for review are skipped, so a portfolio gets review or incomplete
        // but not both. A total counts as complete only when compareTo finds it equal to 100, so
        // 100.00 passes and 99.5 does not.
        items.stream()
                .filter(item -> !item.allocationReviewRequired() && isAllocationIncomplete(item))
                .map(item -> new Task(TaskType.ALLOCATION_INCOMPLETE, item))
                .forEach(tasks::add);
        // The multicurrency notice appears only when no other task was found and monetary
        // aggregation is unavailable.
        if (tasks.isEmpty() && !summary.isMonetaryAggregationAvailable()) {
            tasks.add(new Task(TaskType.MULTICURRENCY_NOTICE, null));
        }
        return List.copyOf(tasks);
    }

    /**
     * Groups are kept in order of first appearance. Because present adds ALLOCATION_REVIEW tasks
     * before ALLOCATION_INCOMPLETE ones, the review task wins for its portfolio and keeps its own
     * type inside the ALLOCATION_INCOMPLETE group.
     */
    List<PortfolioSummaryTaskGroup> group(List<Task> tasks) {
        Map<TaskType, Map<Long, Task>> groups = new java.util.LinkedHashMap<>();
        for (var task : tasks) {
            // Allocation reviews are shown together with incomplete allocations, one task per portfolio
            var type = task.type() == TaskType.ALLOCATION_REVIEW
                    ? TaskType.ALLOCATION_INCOMPLETE
                    : task.type();
            // Keyed by portfolio id with putIfAbsent, so the first task per portfolio wins; tasks
            // without a portfolio share the null key, leaving at most one of them per group.
            groups.computeIfAbsent(type, ignored -> new java.util.LinkedHashMap<>())
                    .putIfAbsent(task.portfolioId(), task);
        }
        return groups.entrySet().stream()
                .map(entry -> new PortfolioSummaryTaskGroup(
                        entry.getKey(), List.copyOf(entry.getValue().values())))
                .toList();
    }

    private boolean isAllocationIncomplete(PortfolioOverviewItemDTO item) {
        return item.allocationMissing()
                || item.allocationTotalPercentage() == null
                || item.allocationTotalPercentage().compareTo(BigDecimal.valueOf(100)) != 0;
    }

    private boolean hasMissingMandatoryData(PortfolioOverviewItemDTO item) {
        return item.name() == null
                || item.name().isBlank()
                || item.type() == null
                || item.currency() == null;
    }

    /**
     * Suggested fix for a row missing required data: a missing currency comes first, then a
     * missing type, and otherwise EDIT_DETAILS covers a null or blank name; a null row gives NONE.
     */
    private static RequiredDataCorrection requiredDataCorrection(PortfolioOverviewItemDTO item) {
        if (item == null) {
            return RequiredDataCorrection.NONE;
        }
        if (item.currency() == null) {
            return RequiredDataCorrection.ASSIGN_CURRENCY;
        }
        if (item.type() == null) {
            return RequiredDataCorrection.CHANGE_TYPE;
        }
        return RequiredDataCorrection.EDIT_DETAILS;
    }

    public enum TaskType {
        CREATE_PORTFOLIO,
        REQUIRED_DATA_MISSING,
        VALUE_MISSING,
        VALUE_STALE,
        ALLOCATION_REVIEW,
        ALLOCATION_INCOMPLETE,
        MULTICURRENCY_NOTICE,
        OVERVIEW_UNAVAILABLE
    }

    public enum RequiredDataCorrection {
        NONE,
        EDIT_DETAILS,
        ASSIGN_CURRENCY,
        CHANGE_TYPE
    }

    public record Task(
            TaskType type,
            Long portfolioId,
            String portfolioName,
            RequiredDataCorrection requiredDataCorrection
    ) implements Serializable {
        /**
         * A null portfolio gives a null id and name. A correction is computed only for
         * REQUIRED_DATA_MISSING; every other type gets NONE.
         */
        Task(TaskType type, PortfolioOverviewItemDTO portfolio) {
            this(
                    type,
                    portfolio != null ? portfolio.portfolioId() : null,
                    portfolio != null ? portfolio.name() : null,
                    type == TaskType.REQUIRED_DATA_MISSING
                            ? PortfolioSummaryTaskPresenter.requiredDataCorrection(portfolio)
                            : RequiredDataCorrection.NONE
            );
        }
    }
}
