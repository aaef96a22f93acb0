/*
 * Decides which read-only finflow features the desktop app shows. A feature counts only when the
 * signed-in user owns the current DesktopGrant. DASHBOARD then always counts; other features count
 * when the grant entitles them with true, or when DesktopReadNavigation reports data for them. Any
 * runtime failure reads as disabled, so errors hide features rather than showing them.
 */
package ch.horizon.app.desktop;

import ch.horizon.security.domain.AuthenticatedUser;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.user.model.User;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("desktop")
public class DesktopFeatureFlagService implements FeatureFlagService {
  /**
   * Names outside this set are always reported as disabled.
   */
  private static final Set<String> READ_FEATURES =
      Set.of(
          "DASHBOARD",
          "FINANCE_BUDGET",
          "FINANCE_PORTFOLIO",
          "FINANCE_MONEY_FLOW_DIAGRAM",
          "FINANCE_RETIREMENT_PROJECTION",
          "FINANCE_COCKPIT",
          "FINANCE_REGULATORY");

  /**
   * A provider, because the DesktopAccess bean may be absent, in which case ownedGrant returns
   * null.
   */
  private final ObjectProvider<DesktopAccess> access;
  private final AuthenticatedUser user;
  private final DesktopReadNavigation data;

  public DesktopFeatureFlagService(
      ObjectProvider<DesktopAccess> access,
      AuthenticatedUser user,
      DesktopReadNavigation data) {
    this.access = access;
    this.user = user;
    this.data = data;
  }

  @Override
  public boolean isFeatureEnabled(String app, String feature) {
    if (feature == null || !READ_FEATURES.contains(feature)) {
      return false;
    }
    try {
      var grant = ownedGrant(app);
      // The data lookup runs only when the grant itself does not enable the feature.
      return grant != null
          && (enabled(grant, feature)
              || data.readableFeatures(Set.of(feature)).contains(feature));
    } catch (RuntimeException ex) {
      return false;
    }
  }

  public Map<String, Boolean> getAllFeatureStates(String app) {
    var result = new HashMap<String, Boolean>();
    // Every feature is preset to false, so a missing grant or a failure part-way through returns
    // all of them off.
    READ_FEATURES.forEach(feature -> result.put(feature, false));
    try {
      var grant = ownedGrant(app);
      if (grant == null) {
        return result;
      }
      Set<String> missing =
          READ_FEATURES.stream().filter(feature -> !enabled(grant, feature)).collect(Collectors.toSet());
      Set<String> readable = data.readableFeatures(missing);
      READ_FEATURES.forEach(
          feature -> result.put(feature, enabled(grant, feature) || readable.contains(feature)));
      return result;
    } catch (RuntimeException ex) {
      return result;
    }
  }

  private DesktopGrant ownedGrant(String app) {
    // The app match ignores case, so FinFlow also qualifies.
    if (!"finflow".equalsIgnoreCase(app) || access.getIfAvailable() == null) {
      return null;
    }
    // Only a grant that belongs to the signed-in user and tenant counts.
    User owner = user.get().orElse(null);
    // A user without a tenant can't be compared with the grant's tenant and gets no grant.
    if (owner == null || owner.getTenant() == null) {
      return null;
    }
    var grant = access.getObject().grant();
    return owner.getId() == grant.accountId()
            && owner.getTenant().getId() == grant.tenantId()
        ? grant
        : null;
  }

  private static boolean enabled(DesktopGrant grant, String feature) {
    // An entitlement counts only when its value equals true, ignoring case; a missing key yields
    // null, which counts as false.
    return "DASHBOARD".equals(feature)
        || "true".equalsIgnoreCase(grant.entitlements().get(feature));
  }
}
