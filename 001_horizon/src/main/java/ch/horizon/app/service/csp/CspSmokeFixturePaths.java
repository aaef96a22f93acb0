package ch.horizon.app.service.csp;

import java.util.List;

/**
 * Paths returned by the CSP smoke fixture endpoint.
 */
record CspSmokeFixturePaths(List<String> paths) {
}
