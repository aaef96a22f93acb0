/*
 * Pairs a task type with an unmodifiable copy of its tasks; List.copyOf rejects a null list.
 */
package ch.horizon.ui.finance.view.portfolio;

import java.util.List;

record PortfolioSummaryTaskGroup(
        PortfolioSummaryTaskPresenter.TaskType type,
        List<PortfolioSummaryTaskPresenter.Task> tasks) {

    PortfolioSummaryTaskGroup {
        tasks = List.copyOf(tasks);
    }
}
