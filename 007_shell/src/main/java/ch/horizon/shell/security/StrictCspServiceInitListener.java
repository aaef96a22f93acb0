/*
 * Adds a strict Content Security Policy to Vaadin's index HTML when the configured mode is strict.
 * serviceInit checks the configuration once and registers applyStrictCsp, which runs for each
 * index HTML response: it draws a fresh nonce, prepends the shim script, puts the nonce on every
 * script and on script preload links, and sets the policy and Reporting-Endpoints headers.
 * Non-strict modes register nothing.
 */
package ch.horizon.shell.security;

import com.vaadin.flow.server.ServiceInitEvent;
import com.vaadin.flow.server.VaadinServiceInitListener;
import com.vaadin.flow.server.communication.IndexHtmlRequestListener;
import com.vaadin.flow.server.communication.IndexHtmlResponse;

import java.io.Serializable;
import java.security.SecureRandom;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StrictCspServiceInitListener implements VaadinServiceInitListener {

    /**
     * Static script prepended to the document head, before the framework scripts.
     */
    private static final String CSP_SCRIPT_SRC = "/csp/horizon-csp.js";

    private final CspMode mode;
    /**
     * Selects the policy header name; when false in strict mode, serviceInit also requires
     * enforcementCandidate.
     */
    private final boolean reportOnly;
    /**
     * Vaadin production bundles still emit CSP violations, so enforcing strict
     * CSP (report-only=false) is only allowed when this flag is set.
     */
    private final boolean enforcementCandidate;
    private final SecureRandom secureRandom;

    @Autowired
    public StrictCspServiceInitListener(HorizonCspProperties properties) {
        this(CspMode.from(properties.mode()), properties.reportOnly(),
                properties.enforcementCandidate(), new SecureRandom());
    }

    /**
     * Defaults enforcementCandidate to false, so strict mode with reportOnly false built through
     * this constructor makes serviceInit throw.
     */
    StrictCspServiceInitListener(CspMode mode, boolean reportOnly, SecureRandom secureRandom) {
        this(mode, reportOnly, false, secureRandom);
    }

    StrictCspServiceInitListener(CspMode mode, boolean reportOnly,
            boolean enforcementCandidate, SecureRandom secureRandom) {
        this.mode = mode;
        this.reportOnly = reportOnly;
        this.enforcementCandidate = enforcementCandidate;
        this.secureRandom = secureRandom;
    }

    @Override
    public void serviceInit(ServiceInitEvent event) {
        if (!mode.isStrict()) {
            return;
        }
        // Strict mode stops startup outside production mode instead of running without the policy.
        if (!event.getSource().getDeploymentConfiguration().isProductionMode()) {
            throw new IllegalStateException(
                    "horizon.security.csp.mode=strict requires Vaadin production mode");
        }
        if (!reportOnly && !enforcementCandidate) {
            throw new IllegalStateException(
                    "horizon.security.csp.mode=strict with horizon.security.csp.report-only=false "
                            + "requires horizon.security.csp.enforcement-candidate=true; Vaadin "
                            + "production bundles still emit CSP violations");
        }
        // The intersection cast makes the method reference Serializable, as Vaadin expects of
        // listeners it keeps.
        event.addIndexHtmlRequestListener((IndexHtmlRequestListener & Serializable) this::applyStrictCsp);
    }

    void applyStrictCsp(IndexHtmlResponse response) {
        // One nonce per index response; the same value goes into the header directives and into
        // every tag changed below, so they must all use this variable.
        String nonce = StrictCspPolicy.generateNonce(secureRandom);
        Document document = response.getDocument();
        // The shim is inserted before the script pass, so it carries this response's nonce even
        // when it was already present with another one.
        addCspShim(document, nonce);
        addNonceToScripts(document, nonce);
        addNonceToScriptLoadingLinks(document, nonce);
        response.getVaadinResponse().setHeader(
                StrictCspPolicy.headerName(reportOnly), StrictCspPolicy.directives(nonce));
        /*
         * Reporting API endpoints for CSP violation reports.
         */
        response.getVaadinResponse().setHeader(
                "Reporting-Endpoints", StrictCspPolicy.reportingEndpoints());
    }

    private static void addCspShim(Document document, String nonce) {
        // Skips insertion when a head script already has this src, so repeated processing of a
        // document adds no second shim.
        if (document.head().selectFirst("script[src=\"" + CSP_SCRIPT_SRC + "\"]") != null) {
            return;
        }
        Element script = document.head().prependElement("script");
        script.attr("src", CSP_SCRIPT_SRC);
        script.attr("nonce", nonce);
    }

    private static void addNonceToScripts(Document document, String nonce) {
        // Overwrites any nonce a script already has, for external and inline scripts anywhere in
        // the document.
        document.select("script").forEach(script -> script.attr("nonce", nonce));
    }

    private static void addNonceToScriptLoadingLinks(Document document, String nonce) {
        /*
         * Module preload and script preload links that have no nonce yet get the
         * request nonce, so the scripts they load are allowed under a strict CSP.
         */
        document.select("link[rel=modulepreload]:not([nonce]), link[rel=preload][as=script]:not([nonce])")
                .forEach(link -> link.attr("nonce", nonce));
    }
}
