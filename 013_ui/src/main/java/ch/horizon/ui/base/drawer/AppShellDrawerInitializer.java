/*
 * Builds an inline JavaScript snippet that applies a stored sidebar preference during page load,
 * and registers it with the app shell. The script text is read once from a classpath resource when
 * the class initializes. configure replaces a placeholder in that text with a storage key for each
 * application and prepends the result to the page. storageKey builds that key from the application
 * identifier, so each application stores its own preference.
 */
package ch.horizon.ui.base.drawer;

import ch.horizon.core.common.model.AppIdentifier;

import com.vaadin.flow.component.page.Inline;
import com.vaadin.flow.server.AppShellSettings;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public final class AppShellDrawerInitializer {

    public static final String PREPAINT_ATTRIBUTE = "data-horizon-sidebar-preference";
    public static final String READY_CLASS = "app-shell-drawer-preference-ready";
    private static final String STORAGE_KEY_TEMPLATE = "horizon.%s.sidebar.preference";
    private static final String STORAGE_KEY_PLACEHOLDER = "__HORIZON_SIDEBAR_STORAGE_KEY__";
    /**
     * The resource is read during class initialization, so a missing or unreadable resource throws
     * IllegalStateException and every use of the class fails.
     */
    private static final String EARLY_INITIALIZATION_SCRIPT = readResource("drawer-preference-early-init.js");

    private AppShellDrawerInitializer() {
    }

    public static void configure(AppShellSettings settings, AppIdentifier appIdentifier) {
        // appIdentifier is only checked inside storageKey, so a null identifier still fails before
        // anything is added to the settings.
        Objects.requireNonNull(settings, "settings must not be null");

        // Prepend the early script inline so the stored sidebar preference is applied
        // as early as possible during page load.
        settings.addInlineWithContents(
                Inline.Position.PREPEND,
                earlyInitializationScript(appIdentifier),
                Inline.Wrapping.JAVASCRIPT);
    }

    public static String storageKey(AppIdentifier appIdentifier) {
        Objects.requireNonNull(appIdentifier, "appIdentifier must not be null");
        // For an identifier whose id is "crm", the key becomes horizon.crm.sidebar.preference.
        return STORAGE_KEY_TEMPLATE.formatted(appIdentifier.getId());
    }

    static String earlyInitializationScript(AppIdentifier appIdentifier) {
        // Every occurrence of the placeholder is replaced; if the resource lacks it, the script
        // comes back unchanged.
        return EARLY_INITIALIZATION_SCRIPT.replace(STORAGE_KEY_PLACEHOLDER, storageKey(appIdentifier));
    }

    private static String readResource(String resourceName) {
        // The leading slash makes the path absolute from the classpath root, and it matches this
        // class's package directory.
        String resourcePath = "/ch/horizon/ui/base/drawer/" + resourceName;

        try (InputStream input = AppShellDrawerInitializer.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IllegalStateException("Missing drawer preference resource " + resourcePath);
            }
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read drawer preference resource " + resourcePath, exception);
        }
    }
}
