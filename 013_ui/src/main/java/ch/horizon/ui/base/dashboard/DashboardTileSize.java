/*
 * Tile width hints, lower-cased into "dashboard-tile-<size>" CSS classes.
 */
package ch.horizon.ui.base.dashboard;

public enum DashboardTileSize {
  COMPACT,
  MEDIUM,
  WIDE
}
