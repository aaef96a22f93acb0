/*
 * Describes one branded application: website link, start route, description, logos, tenant, app id
 * and feature checks, with defaults for everything except the abstract methods.
 */
package ch.horizon.ui.navigation;

import ch.horizon.core.common.ProductIdentity;
import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.common.Routes;

import jakarta.validation.constraints.NotNull;

import java.util.Locale;

public interface AppIdentity extends ProductIdentity {

    String getPublicWebsiteUrl(Locale locale);

    default String getAuthenticatedStartRoute() {
        return Routes.DASHBOARD_VIEW;
    }

    default boolean isNavigationSearchVisible() {
        return true;
    }

    String getAppDescription();

    String getLogoPath();

    default String getEntryBrandingPrefix() {
        return "entry.brand.";
    }

    default String getLoginIllustrationPath() {
        return "";
    }

    /**
     * The logo defaults fall back in a chain: compact Jarvis uses compact dark, which uses dark,
     * which uses the plain logo, so overriding getLogoPath alone covers all five variants.
     */
    default String getDarkLogoPath() {
        return getLogoPath();
    }

    default String getJarvisLogoPath() {
        return getDarkLogoPath();
    }

    default String getCompactLogoPath() {
        return getLogoPath();
    }

    default String getCompactDarkLogoPath() {
        return getDarkLogoPath();
    }

    default String getCompactJarvisLogoPath() {
        return getCompactDarkLogoPath();
    }

    @NotNull
    AppIdentifier getAppId();

    String getTenant();

    boolean isFeatureEnabled(String featureKey);

}
