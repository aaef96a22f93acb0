/*
 * Serves two resources for the offline page: a JSON brand description built from the application
 * identity, and the early theme initialisation script. Both responses carry Cache-Control
 * no-cache, so a client must revalidate a stored copy before reusing it.
 */
package ch.horizon.shell.pwa;

import ch.horizon.ui.base.theme.ThemePreferenceApplier;
import ch.horizon.ui.navigation.AppIdentity;

import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class OfflinePageController {
    private final AppIdentity identity;

    public OfflinePageController(AppIdentity identity) {
        this.identity = identity;
    }

    @GetMapping(value = "/horizon-theme/shell/offline-brand.json", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<OfflineBrand> brand() {
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noCache())
                .body(new OfflineBrand(identity.getAppId().getId(), identity.getAppTitle(), identity.getLogoPath(),
                identity.getDarkLogoPath(), identity.getJarvisLogoPath(),
                "horizon-theme/" + identity.getAppId().getId() + "/components/tokens.css"));
    }

    @GetMapping(value = "/horizon-theme/shell/offline-theme.js", produces = "text/javascript")
    public ResponseEntity<String> theme() {
        return ResponseEntity.ok()
                .contentType(MediaType.valueOf("text/javascript"))
                .cacheControl(CacheControl.noCache())
                .body(ThemePreferenceApplier.earlyInitializationScript());
    }
}
