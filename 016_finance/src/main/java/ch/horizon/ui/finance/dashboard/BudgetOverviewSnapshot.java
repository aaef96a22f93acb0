package ch.horizon.ui.finance.dashboard;

import ch.horizon.finance.dto.budget.BudgetSnapshot;

/** Immutable dashboard state rendered as one reactive snapshot. */
record BudgetOverviewSnapshot(
    BudgetSnapshot budget,
    long count,
    boolean loading,
    boolean failed,
    boolean unavailableSelection) {}
