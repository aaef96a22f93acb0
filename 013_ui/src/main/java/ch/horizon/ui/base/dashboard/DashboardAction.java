/*
 * One dashboard button: its label key, icon, target view, query parameters, action type and
 * enabled flag, plus factories for plain navigation and for create actions.
 */
package ch.horizon.ui.base.dashboard;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.VaadinIcon;

import java.util.Map;

public record DashboardAction(
    String labelKey,
    VaadinIcon icon,
    Class<? extends Component> targetView,
    Map<String, String> queryParameters,
    DashboardActionType type,
    boolean enabled) {

  /**
   * A null parameter map becomes empty and any other map is copied unmodifiable; a null type
   * defaults to NAVIGATE.
   */
  public DashboardAction {
    queryParameters = queryParameters == null ? Map.of() : Map.copyOf(queryParameters);
    type = type == null ? DashboardActionType.NAVIGATE : type;
  }

  public static DashboardAction navigate(final String labelKey, final VaadinIcon icon,
      final Class<? extends Component> targetView) {
    return new DashboardAction(labelKey, icon, targetView, Map.of(), DashboardActionType.NAVIGATE, true);
  }

  public static DashboardAction create(final String labelKey, final VaadinIcon icon,
      final Class<? extends Component> targetView) {
    // The action=create parameter makes the dashboard navigate through the UI with query
    // parameters.
    return new DashboardAction(labelKey, icon, targetView, Map.of("action", "create"),
        DashboardActionType.CREATE, true);
  }
}
