/*
 * Starts the Spring Boot application and sets up the Vaadin app shell. The color scheme follows
 * the system and two stylesheets are loaded. The installable web app manifest and its offline page
 * are declared. configurePage then adds theme, drawer and PWA settings plus favicons to the shell
 * page.
 */
package ch.horizon;

import ch.horizon.core.common.model.AppIdentifier;
import ch.horizon.ui.base.drawer.AppShellDrawerInitializer;
import ch.horizon.ui.base.pwa.AppShellPwaInitializer;
import ch.horizon.ui.base.theme.AppShellThemeInitializer;

import com.vaadin.flow.component.dependency.StyleSheet;
import com.vaadin.flow.component.page.AppShellConfigurator;
import com.vaadin.flow.component.page.ColorScheme;
import com.vaadin.flow.server.AppShellSettings;
import com.vaadin.flow.server.PWA;

import java.util.Map;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;

/**
 * Files listed under offlineResources in the PWA settings below are cached for offline use, so the
 * offline page can show icons, logos and theme styles without a network.
 */
@SpringBootApplication
@ColorScheme(ColorScheme.Value.SYSTEM)
@StyleSheet.Container({
        // The base Lumo stylesheet comes before the application stylesheet, so application rules
        // sit later in the cascade and can override it.
        @StyleSheet("lumo/lumo.css"),
        @StyleSheet("horizon-theme/finflow/application.css")
})
@PWA(
        name = "Finavita",
        shortName = "Finavita",
        iconPath = "icons/finavita/white-install-20261022/icon.png",
        themeColor = "#08110b",
        backgroundColor = "#08110b",
        offlinePath = "offline.html",
        offlineResources = {
                "icons/finavita/white-install-20261022/icon.png",
                "icons/finavita/white-install-20261022/favicon.svg",
                "icons/finavita/white-install-20261022/maskable-192x192.png",
                "icons/finavita/white-install-20261022/maskable-512x512.png",
                "horizon-theme/shell/offline-brand.json",
                "horizon-theme/shell/offline-theme.js",
                "horizon-theme/shell/offline.js",
                "horizon-theme/shell/components/offline.css",
                "horizon-theme/theme/components/semantic-tokens.css",
                "horizon-theme/theme/components/jarvis-theme.css",
                "horizon-theme/finflow/components/tokens.css",
                "images/logo_finavita.png",
                "images/logo_finavita_dark.png",
                "images/logo_finavita_jarvis.png"
        }
)
public class Application extends SpringBootServletInitializer implements AppShellConfigurator {

    // Entry point when run as a standalone jar; the SpringBootServletInitializer base covers
    // deployment into an external servlet container.
    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    // Vaadin calls this while building the shell page; the three initializers run first, then PNG
    // favicons at 16 and 32 pixels, then an SVG icon with sizes any for browsers that scale vector
    // icons.
    public void configurePage(AppShellSettings settings) {
        AppShellThemeInitializer.configure(settings);
        AppShellDrawerInitializer.configure(settings, AppIdentifier.FINFLOW);
        AppShellPwaInitializer.configure(settings);
        settings.addFavIcon("icon", "icons/finavita/white-install-20261022/icon-16x16.png", "16x16");
        settings.addFavIcon("icon", "icons/finavita/white-install-20261022/icon-32x32.png", "32x32");
        settings.addLink("icons/finavita/white-install-20261022/favicon.svg",
                Map.of("rel", "icon", "type", "image/svg+xml", "sizes", "any"));
    }
}
