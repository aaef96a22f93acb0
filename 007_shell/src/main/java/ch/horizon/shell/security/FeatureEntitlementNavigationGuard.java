/*
 * Blocks navigation to Vaadin views whose feature flags are off for the current application.
 * serviceInit attaches a before-enter listener to each new UI, and that listener calls beforeEnter
 * with the navigation target. beforeEnter checks FeatureAccess first and falls back to MenuEntry
 * keys, querying FeatureFlagService with the id from AppIdentity. When access is denied it
 * reroutes to the AccessDeniedException error view. Views with neither annotation, and MenuEntry
 * views whose keys are all blank, pass through.
 */
package ch.horizon.shell.security;

import ch.horizon.ui.navigation.AppIdentity;
import ch.horizon.ui.navigation.FeatureAccess;
import ch.horizon.ui.navigation.FeatureFlagService;
import ch.horizon.ui.navigation.MenuEntry;

import com.vaadin.flow.router.AccessDeniedException;
import com.vaadin.flow.router.BeforeEnterEvent;
import com.vaadin.flow.router.BeforeEnterListener;
import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.UIInitListener;
import com.vaadin.flow.server.VaadinServiceInitListener;

import java.io.Serializable;
import java.util.Arrays;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

/**
 * Enforces feature entitlement server-side during Vaadin navigation.
 */
@Component
public class FeatureEntitlementNavigationGuard implements VaadinServiceInitListener {

    private final FeatureFlagService featureFlagService;
    private final AppIdentity appIdentity;

    public FeatureEntitlementNavigationGuard(FeatureFlagService featureFlagService, AppIdentity appIdentity) {
        this.featureFlagService = featureFlagService;
        this.appIdentity = appIdentity;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        // The intersection casts make both lambdas Serializable, so the listeners held by the UI
        // can be serialized along with it.
        event.getSource().addUIInitListener((UIInitListener & Serializable)
                uiInitEvent -> uiInitEvent.getUI().addBeforeEnterListener(
                        (BeforeEnterListener & Serializable) this::beforeEnter));
    }

    void beforeEnter(BeforeEnterEvent event) {
        Class<?> target = event.getNavigationTarget();

        // @FeatureAccess takes priority over @MenuEntry: when present,
        // @MenuEntry feature keys are not consulted.
        FeatureAccess featureAccess = target != null ? target.getAnnotation(FeatureAccess.class) : null;
        if (featureAccess != null) {
            boolean enabled = featureFlagService.isFeatureEnabled(appIdentity.getAppId().getId(), featureAccess.value());
            if (!enabled) {
                event.rerouteToError(AccessDeniedException.class);
            }
            return;
        }

        // Fallback: enforcement based on @MenuEntry feature keys; any enabled key grants access.
        MenuEntry menuEntry = target != null ? target.getAnnotation(MenuEntry.class) : null;
        if (menuEntry == null) {
            return;
        }

        // Keys from featureKey and featureKeys are merged; if all are null or blank, such as
        // featureKey "" with an empty featureKeys, the view stays open.
        boolean hasConfiguredFeature = Stream.concat(Stream.of(menuEntry.featureKey()),
                Arrays.stream(menuEntry.featureKeys()))
                .anyMatch(key -> key != null && !key.isBlank());

        if (!hasConfiguredFeature) {
            return;
        }

        // anyMatch stops at the first enabled key, so later keys are not queried once access is
        // granted.
        boolean enabled = Stream.concat(Stream.of(menuEntry.featureKey()),
                Arrays.stream(menuEntry.featureKeys()))
                .filter(k -> k != null && !k.isBlank())
                .anyMatch(k -> featureFlagService.isFeatureEnabled(appIdentity.getAppId().getId(), k));
        if (!enabled) {
            event.rerouteToError(AccessDeniedException.class);
        }
    }
}
