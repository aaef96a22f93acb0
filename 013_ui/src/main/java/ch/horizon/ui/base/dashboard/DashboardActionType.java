/*
 * Kinds of dashboard action; the view styles NAVIGATE differently.
 */
package ch.horizon.ui.base.dashboard;

public enum DashboardActionType {
  NAVIGATE,
  CREATE,
  FILTERED_VIEW,
  OPEN_DIALOG
}
