package ch.horizon.ui.base.dashboard;

/**
 * Stable DOM anchors exposed by the dashboard for the guided tour.
 */
public final class DashboardTourAnchors {

  /**
   * Tour steps find their element by these values, so each anchored element must use the same
   * constant.
   */
  public static final String TILES = "dashboard-tour-tiles";
  public static final String MAIN_NAVIGATION = "dashboard-tour-main-navigation";
  public static final String NAVIGATION_SEARCH = "dashboard-tour-navigation-search";
  public static final String USER_MENU = "dashboard-tour-user-menu";

  private DashboardTourAnchors() {
  }
}
