/*
 * Binds the horizon.security.csp properties into an immutable record, and its compact constructor
 * replaces blank values before the fields are set; reportSummaryLogEnabled is true when the
 * property is absent.
 */
package ch.horizon.shell.security;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.bind.DefaultValue;

/**
 * mode is "compat" or "strict" (blank means compat). In compat mode directives is sent as the CSP
 * header, so the compact constructor fills a default that Vaadin in development mode accepts.
 */
@ConfigurationProperties("horizon.security.csp")
public record HorizonCspProperties(
        String mode,
        String directives,
        boolean reportOnly,
        boolean enforcementCandidate,
        @DefaultValue("true") boolean reportSummaryLogEnabled) {

    public HorizonCspProperties {
        // Null and whitespace-only input both count as unset, so mode is never blank after
        // construction.
        mode = mode == null || mode.isBlank() ? "compat" : mode;
        // A configured value replaces the whole default string rather than extending it. The
        // default ends with report-uri /csp-report and report-to csp-endpoint, the same names
        // StrictCspPolicy uses.
        directives = directives == null || directives.isBlank()
                ? "default-src 'self'; script-src 'self' 'unsafe-inline' 'unsafe-eval'; "
                        + "style-src 'self' 'unsafe-inline'; img-src 'self' data: blob:; font-src 'self' data:; "
                        + "connect-src 'self'; object-src 'none'; base-uri 'self'; form-action 'self'; "
                        + "frame-ancestors 'none'; report-uri /csp-report; report-to csp-endpoint"
                : directives;
    }
}
