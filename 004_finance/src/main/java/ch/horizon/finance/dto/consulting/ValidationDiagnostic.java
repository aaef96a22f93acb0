/*
 * Immutable record for one validation finding: code, severity, target entity and field, blocking
 * flag, message key, suggested fix and an optional system configuration issue.
 */
package ch.horizon.finance.dto.consulting;

public record ValidationDiagnostic(
        String code,
        Severity severity,
        String entityType,
        Long entityId,
        String field,
        boolean blocking,
        String messageKey,
        String suggestedFix,
        RegulatoryConfigurationIssue systemIssue
) {
    /**
     * Eight-argument form for findings that carry no system issue; it passes null for systemIssue.
     */
    public ValidationDiagnostic(
            String code,
            Severity severity,
            String entityType,
            Long entityId,
            String field,
            boolean blocking,
            String messageKey,
            String suggestedFix
    ) {
        this(code, severity, entityType, entityId, field, blocking, messageKey, suggestedFix, null);
    }

    public enum Severity {
        INFO,
        WARNING,
        ERROR
    }
}
