package ch.horizon.ui.base.dashboard;

import ch.horizon.core.data.base.service.BaseEntityService;
import ch.horizon.ui.base.components.KpiCard;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.icon.VaadinIcon;

/**
 * Abstract base class for dashboard stat providers that operate on entities.
 * <p>
 * This class provides common functionality for stat providers that need to display
 * entity counts. It manages an optional feature key.
 * </p>
 * <p>
 * Security can be handled through the {@link DashboardStatProvider#getRequiredMenuViewClass()}
 * method, which lets the dashboard check visibility against the menu view classes visible to
 * the current user. Otherwise the {@link DashboardStatProvider#hasAccess()} method is used.
 * </p>
 * <p>
 * Features:
 * <ul>
 *   <li>Utility method for creating KPI cards for entity counts</li>
 *   <li>Optional feature key management through setter</li>
 * </ul>
 * </p>
 */
public abstract class AbstractEntityStatProvider implements DashboardStatProvider {

  /**
   * Stays null until set, which disables the feature check.
   */
  private String featureKey;

  /**
   * Creates a standard KPI card component for displaying entity statistics.
   * <p>
   * The card shows a count of entities from the provided service along with
   * an appropriate icon and label.
   * </p>
   *
   * @param entityService the service to fetch entity count from
   * @param title         human-readable title for the entity type
   * @param icon          icon to represent the entity type
   * @return a styled KPI card component showing the entity count
   */
  protected Component createStatComponent(
      final BaseEntityService<?, ?> entityService,
      final String title,
      final VaadinIcon icon) {
    // The service is queried on every dashboard build, that is on each translation and each
    // refresh.
    final var count = String.valueOf(entityService.countEntity());
    return new KpiCard(icon, title, count);
  }

  /**
   * Returns the feature key associated with this dashboard provider.
   * <p>
   * The feature key is used to determine if the provider's functionality
   * is enabled for the current application via feature flags.
   * </p>
   *
   * @return the feature key, or null if no feature check is required
   */
  @Override
  public String getFeatureKey() {
    return featureKey;
  }

  /**
   * Sets the feature key for this dashboard provider.
   * <p>
   * This method allows subclasses to specify a feature key that controls
   * the visibility of this provider based on feature flag settings.
   * </p>
   *
   * @param featureKey the feature key to associate with this provider
   */
  protected void setFeatureKey(final String featureKey) {
    // Case does not matter, since the dashboard upper-cases the key before lookup. A blank key
    // acts like null.
    this.featureKey = featureKey;
  }

}
