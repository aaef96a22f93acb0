package ch.horizon.ui.base.dashboard;

import com.vaadin.flow.component.Component;

import java.util.List;

/**
 * Provider interface for dashboard stat components that can be automatically discovered
 * and displayed on the centralized dashboard view.
 * <p>
 * Any component implementing this interface will be automatically discovered
 * by the Spring framework and:
 * <ul>
 *   <li>Displayed on the dashboard view if compatible with the current application ID</li>
 *   <li>Shown only if the user has the appropriate permissions (via hasAccess)</li>
 * </ul>
 * </p>
 * <p>
 * Stat providers are responsible for providing both the Vaadin component that
 * gets rendered on the dashboard and the implementation for determining when
 * the component should be visible, based on security roles and other factors.
 * </p>
 */
public interface DashboardStatProvider {

  /**
   * Checks if this dashboard component is compatible with the specified application ID.
   * <p>
   * This method allows components to limit their visibility to specific applications,
   * providing application-targeted dashboard experiences.
   * </p>
   * <p>
   * The default implementation returns {@code true}, making components compatible with
   * all applications. Override this method to restrict visibility to specific applications.
   * </p>
   *
   * @param applicationId the current application identifier (never <code>null</code>)
   * @return {@code true} if the component should be displayed for the given application, {@code false} otherwise
   */
  default boolean isCompatible(final String applicationId) {
    // An exception here counts as incompatible and hides the provider.
    return true;
  }

  /**
   * Returns the feature key associated with this dashboard provider.
   * <p>
   * The feature key is used to determine if the provider's functionality
   * is enabled for the current application via feature flags.
   * </p>
   * <p>
   * The default implementation returns null, meaning no feature check is performed.
   * Override this method to implement feature-specific visibility.
   * </p>
   *
   * @return the feature key, or null if no feature check is required
   */
  default String getFeatureKey() {
    // When a key is given, the upper-cased key must map to true in the app's feature states, or
    // the provider is hidden.
    return null;
  }

  /**
   * Returns the Vaadin component to be displayed in the dashboard.
   * <p>
   * The component will be added to the dashboard layout
   * if it is compatible with the application ID and the user has appropriate access.
   * </p>
   * <p>
   * If an exception is thrown while creating the component, the dashboard will display
   * an error message to the user instead of the component. Implementations should
   * ensure their component creation doesn't throw exceptions under normal conditions.
   * </p>
   *
   * @return the component to display in the dashboard
   */
  Component getStatComponent();

  /**
   * Returns the view class whose menu visibility should gate this provider.
   * <p>
   * Dashboard visibility then follows whether the view is among the main menu views visible
   * to the current user. Returning {@code null} uses {@link #hasAccess()} instead.
   * </p>
   *
   * @return the required menu view class, or null to use {@link #hasAccess()}
   */
  default Class<? extends Component> getRequiredMenuViewClass() {
    // When non-null, hasAccess is not called. The view must match a visible main menu view by
    // class or inheritance, and an empty menu set hides the provider.
    return null;
  }

  /**
   * Returns the width hint used by the centralized dashboard view.
   * <p>
   * The size is exposed to styling as a {@code dashboard-tile-<size>} class name on the tile.
   * </p>
   *
   * @return the preferred tile size
   */
  default DashboardTileSize getTileSize() {
    // Null or an exception also yields COMPACT.
    return DashboardTileSize.COMPACT;
  }

  /**
   * Returns the primary dashboard action, typically used for creation.
   *
   * @return primary action, or null if no action is provided
   */
  default DashboardAction getPrimaryAction() {
    // Shown only if enabled, with a non-blank label key and a target view visible in the main
    // menu. Across all providers at most five actions are shown.
    return null;
  }

  /**
   * Returns dashboard actions that are not the most prominent action.
   *
   * @return secondary actions
   */
  default List<DashboardAction> getSecondaryActions() {
    // Null is treated as an empty list, and so is an exception.
    return List.of();
  }

  /**
   * Provides the Overview contribution for this source.
   *
   * <p>The default wraps the existing component as a body section. Providers should override this
   * method when they can contribute metrics or prioritized operational work.
   *
   * @return dashboard content
   */
  default DashboardContent getDashboardContent() {
    // Used only by the overview layout. A null contribution is skipped, and an exception shows an
    // unavailable notice in place of the body.
    return DashboardContent.body(getStatComponent());
  }

  /**
   * Returns the priority order for displaying this dashboard component.
   * <p>
   * Components with lower order values will be displayed first. The default
   * implementation returns a high value (100), placing components at the end
   * of the dashboard. Override this method to change display order.
   * </p>
   *
   * @return the order value, where lower values indicate higher priority
   */
  default int getOrder() {
    // High number = less priority = displayed later
    return 100;
  }

  /**
   * Determines if the current user has permission to view this dashboard component.
   * <p>
   * This method should check the current user's security context and role assignments ONLY.
   * It should NOT check feature flags here. Feature filtering is handled separately
   * through the {@link ch.horizon.ui.navigation.FeatureFlagService FeatureFlagService}.
   * Implementations should consider required roles, security context, and other access factors.
   * </p>
   * <p>
   * If this method returns {@code false}, the component will not be displayed on
   * the dashboard, even if it is compatible with the current application.
   * This check should be performed quickly as it's evaluated during dashboard rendering.
   * </p>
   *
   * @return {@code true} if the current user should see this component, {@code false} otherwise
   */
  boolean hasAccess();
}
