package ch.horizon.user.service;

/**
 * Versionen der finFlow-Rechtsdokumente (AGB und Datenschutzerklärung).
 */
public final class LegalDocumentVersions {

    /** Version der finFlow-AGB. */
    public static final String FINFLOW_TERMS = "2026-06";

    /** Version der finFlow-Datenschutzerklärung. */
    public static final String FINFLOW_PRIVACY = "2026-07";

    /**
     * Never instantiated. These values serve as defaults for the active versions in
     * LegalDocumentProperties.
     */
    private LegalDocumentVersions() {
        // Utility-Klasse
    }
}
