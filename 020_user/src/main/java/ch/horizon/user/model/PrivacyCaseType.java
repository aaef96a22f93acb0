/*
 * Kinds of privacy case; ERASURE counts as self-service but, unlike ACCESS, EXPORT and
 * PORTABILITY, needs no export before completion.
 */
package ch.horizon.user.model;

public enum PrivacyCaseType {

    ACCESS,
    EXPORT,
    RECTIFICATION,
    ERASURE,
    RESTRICTION,
    OBJECTION,
    PORTABILITY,
    RETENTION_REVIEW,
    INCIDENT;

    public boolean isSelfService() {
        return this == ACCESS || this == EXPORT || this == PORTABILITY || this == ERASURE;
    }

    public boolean requiresExportBeforeCompletion() {
        return this == ACCESS || this == EXPORT || this == PORTABILITY;
    }
}
