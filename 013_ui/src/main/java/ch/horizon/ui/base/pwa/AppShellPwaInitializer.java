/*
 * Reads a JavaScript resource from the classpath once, during class initialisation, and lets app
 * shell configuration prepend it inline. A missing or unreadable resource throws
 * IllegalStateException from the static initialiser, so any first use of the class fails instead
 * of serving a page without the script.
 */
package ch.horizon.ui.base.pwa;

import com.vaadin.flow.component.page.Inline;
import com.vaadin.flow.server.AppShellSettings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/** Registers the early PWA lifecycle script in the Vaadin app shell. */
public final class AppShellPwaInitializer {

    public static final String STANDALONE_COOKIE = "horizon.pwa.standalone";
    private static final String LIFECYCLE_SCRIPT = readLifecycleScript();

    private AppShellPwaInitializer() {
    }

    public static void configure(AppShellSettings settings) {
        Objects.requireNonNull(settings, "settings must not be null");
        // PREPEND places the script ahead of other inline head content, so it runs early in page
        // loading.
        settings.addInlineWithContents(
                Inline.Position.PREPEND,
                LIFECYCLE_SCRIPT,
                Inline.Wrapping.JAVASCRIPT
        );
    }

    static String lifecycleScriptForTests() {
        return LIFECYCLE_SCRIPT;
    }

    private static String readLifecycleScript() {
        var resourcePath = "/ch/horizon/ui/base/pwa/pwa-lifecycle.js";
        try (var input = AppShellPwaInitializer.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IllegalStateException("Missing PWA lifecycle resource " + resourcePath);
            }
            // The bytes are decoded as UTF-8 regardless of the platform's default charset.
            return new String(input.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not read PWA lifecycle resource " + resourcePath,
                    exception);
        }
    }
}
