/*
 * Supplies fixed branding, routes and tenant for this application as the AppIdentity bean, and
 * answers feature-flag questions by delegating to FeatureFlagService under this app's identifier.
 */
package ch.horizon.app.config;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.common.FinavitaPublicRoutes;
import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureFlagService;

import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Primary makes this the bean injected wherever a single AppIdentity is requested and several
 * candidates exist.
 */
@Component
@Primary
public class FinFlowIdentity implements AppIdentity {

    /**
     * Lazy injection defers resolving the service until first use, so this bean can be created
     * before the feature flag service is ready.
     */
    @Autowired
    @Lazy
    private FeatureFlagService featureFlagService;

    public String getPublicWebsiteUrl(Locale locale) {
        return FinavitaPublicRoutes.homepageUrl(locale);
    }

    public String getAuthenticatedStartRoute() {
        return "overview";
    }

    public boolean isNavigationSearchVisible() {
        return false;
    }

    @Override
    public String getAppTitle() {
        return "Finavita";
    }

    public String getEntryBrandingPrefix() {
        return "finavita.entry.brand.";
    }

    public String getAppDescription() {
        return "Finanzen einfach verwalten";
    }

    @Override
    public String getLogoPath() {
        return "images/logo_finavita.png";
    }

    public String getLoginIllustrationPath() {
        return "horizon-theme/finflow/images/login/finavita-family.webp";
    }

    @Override
    public String getDarkLogoPath() {
        return "images/logo_finavita_dark.png";
    }

    @Override
    public String getJarvisLogoPath() {
        return "images/logo_finavita_jarvis.png";
    }

    public String getCompactLogoPath() {
        return "images/logo_finavita_mark.png";
    }

    /**
     * The dark variant reuses the light compact mark; only the Jarvis variant has its own file.
     */
    public String getCompactDarkLogoPath() {
        return "images/logo_finavita_mark.png";
    }

    public String getCompactJarvisLogoPath() {
        return "images/logo_finavita_mark_jarvis.png";
    }

    public String getTenant() {
        return "finflow";
    }

    public AppIdentifier getAppId() {
        return AppIdentifier.FINFLOW;
    }

    public boolean isFeatureEnabled(String featureKey) {
        // With no service injected, for example when the class is created without Spring, every
        // feature counts as disabled.
        if (featureFlagService == null) {
            return false;
        }
        // Flags are looked up per application, using the identifier string of FINFLOW together
        // with the feature key.
        return featureFlagService.isFeatureEnabled(getAppId().getId(), featureKey);
    }
}
