/*
 * Exposes two status endpoints for the installed web app, both with Cache-Control no-store and
 * empty bodies. One reports whether the application accepts traffic yet, and the other reports the
 * deployed revision. The information is carried only in the status code and headers, and the
 * public route and header constants let other code use the same paths and names.
 */
package ch.horizon.shell.pwa;

import ch.horizon.ui.version.ApplicationVersionProvider;

import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class PwaSessionStatusController {
    public static final String ROUTE = "pwa/session-status";
    public static final String START_ROUTE = "pwa/start-status";
    public static final String START_PATH = "/" + START_ROUTE;
    public static final String PATH = "/" + ROUTE;
    public static final String REVISION_HEADER = "X-Horizon-Revision";

    private final ApplicationVersionProvider applicationVersionProvider;
    private final ApplicationAvailability availability;

    public PwaSessionStatusController(ApplicationVersionProvider applicationVersionProvider,
                                      ApplicationAvailability availability) {
        this.applicationVersionProvider = applicationVersionProvider;
        this.availability = availability;
    }

    @GetMapping(START_PATH)
    public ResponseEntity<Void> startStatus() {
        // Any readiness state other than ACCEPTING_TRAFFIC gives 503 without the ready header; 204
        // with X-Horizon-PWA-Ready is returned only once traffic is accepted.
        if (availability.getReadinessState() != ReadinessState.ACCEPTING_TRAFFIC) {
            return ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE)
                    .cacheControl(CacheControl.noStore())
                    .build();
        }
        return ResponseEntity.noContent()
                .cacheControl(CacheControl.noStore())
                .header("X-Horizon-PWA-Ready", "true")
                .build();
    }

    @GetMapping(PATH)
    public ResponseEntity<Void> status() {
        return ResponseEntity.noContent()
                .cacheControl(CacheControl.noStore())
                .header(REVISION_HEADER, applicationVersionProvider.getVersionInfo().revision())
                .build();
    }
}
