/*
 * Builds the Content-Security-Policy strings of strict mode from one shared directive template,
 * into which either a nonce-based or a same-origin script-src is inserted. It also supplies the
 * nonce itself, the header name for enforcing or report-only mode, and the Reporting-Endpoints
 * value.
 */
package ch.horizon.shell.security;

import java.security.SecureRandom;
import java.util.Base64;

/**
 * The strict policy: scripts run only with the per-response nonce (and what they load), and
 * violations are reported to POST /csp-report.
 */
final class StrictCspPolicy {

    /**
     * Used both in the report-to directive and in reportingEndpoints, so the two always name the
     * same endpoint.
     */
    private static final String REPORT_ENDPOINT_NAME = "csp-endpoint";

    private StrictCspPolicy() {
    }

    /**
     * For responses without a nonce (everything but index.html): only same-origin scripts.
     */
    static String fallbackDirectives() {
        return policy("'self'");
    }

    static String directives(String nonce) {
        // With 'strict-dynamic', CSP Level 3 browsers trust scripts loaded by a nonce-carrying
        // script and ignore 'self'. 'self' stays in the list for browsers that do not support
        // 'strict-dynamic'.
        return policy("'nonce-" + nonce + "' 'strict-dynamic' 'self'");
    }

    /**
     * Value of the Reporting-Endpoints header that the report-to directive names.
     */
    static String reportingEndpoints() {
        return REPORT_ENDPOINT_NAME + "=\"/csp-report\"";
    }

    /**
     * 128 random bits, Base64 encoded as the nonce-source grammar allows.
     */
    static String generateNonce(SecureRandom secureRandom) {
        // 16 bytes are 128 bits; Base64 turns them into 24 characters, the last two being '='
        // padding.
        byte[] bytes = new byte[16];
        secureRandom.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    static String headerName(boolean reportOnly) {
        return reportOnly ? "Content-Security-Policy-Report-Only" : "Content-Security-Policy";
    }

    private static String policy(String scriptSources) {
        return "default-src 'self'; script-src " + scriptSources + "; style-src 'self' 'unsafe-inline'; "
                + "img-src 'self' data: blob:; font-src 'self' data:; connect-src 'self'; worker-src 'self'; "
                + "object-src 'none'; base-uri 'self'; form-action 'self'; frame-ancestors 'none'; "
                + "report-uri /csp-report; report-to " + REPORT_ENDPOINT_NAME;
    }
}
