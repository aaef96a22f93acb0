/*
 * Exposes POST /internal/csp-smoke-fixtures, which is active only under the h2 profile and when
 * the smoke-fixtures property is enabled. The endpoint asks CspSmokeFixtureService to ensure its
 * fixtures exist, then returns their paths as plain text, one per line. A request must send an
 * X-CSP-Smoke-Token header equal to the configured token.
 */
package ch.horizon.app.service.csp;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Profile("h2")
@ConditionalOnProperty(prefix = "horizon.csp.smoke-fixtures", name = "enabled", havingValue = "true")
class CspSmokeFixtureController {

    private final CspSmokeFixtureService fixtureService;
    /**
     * Defaults to the empty string when the property is unset.
     */
    private final String token;

    CspSmokeFixtureController(
            CspSmokeFixtureService fixtureService,
            @Value("${horizon.csp.smoke-fixtures.token:}") String token
    ) {
        this.fixtureService = fixtureService;
        this.token = token;
    }

    @PostMapping(path = "/internal/csp-smoke-fixtures", produces = MediaType.TEXT_PLAIN_VALUE)
    ResponseEntity<String> ensureFixtures(
            @RequestHeader(name = "X-CSP-Smoke-Token", required = false) String providedToken
    ) {
        // With no token configured, every request is refused, so the endpoint stays closed. A
        // missing header arrives as null, and equals rejects it.
        if (token.isBlank() || !token.equals(providedToken)) {
            return ResponseEntity.status(HttpStatus.FORBIDDEN).body("Forbidden\n");
        }

        CspSmokeFixturePaths fixturePaths = fixtureService.ensureFixtures();
        // Each path ends with a newline, so an empty list returns just "\n".
        return ResponseEntity.ok(String.join("\n", fixturePaths.paths()) + "\n");
    }
}
