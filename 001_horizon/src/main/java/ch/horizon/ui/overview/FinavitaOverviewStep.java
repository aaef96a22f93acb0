package ch.horizon.ui.overview;

import ch.horizon.ui.base.dashboard.DashboardAction;

/**
 * A user-actionable overview step.
 *
 * @param key stable translation section
 * @param count affected count, or 0 when the step has no count
 * @param action destination of the step
 */
public record FinavitaOverviewStep(String key, int count, DashboardAction action) {}
