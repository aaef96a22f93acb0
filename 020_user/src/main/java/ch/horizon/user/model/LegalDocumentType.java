package ch.horizon.user.model;

/** Rechtstexte, die pro App versioniert und dem Nutzer zustimmungspflichtig sind. */
public enum LegalDocumentType {
    /**
     * Stored by name in document_type and part of the acceptance's unique key.
     */
    TERMS,
    PRIVACY
}
