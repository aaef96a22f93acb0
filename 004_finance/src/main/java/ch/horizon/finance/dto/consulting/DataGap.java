package ch.horizon.finance.dto.consulting;

/**
 * Normalized view of a data gap for the consulting workflow.
 *
 * @param code             stable diagnostic code
 * @param category         planning category in which the gap belongs
 * @param severity         severity from validation diagnostics
 * @param entityType       affected domain entity
 * @param entityId         optional affected entity ID
 * @param field            affected field or logical group
 * @param blocking         whether the gap blocks simulation readiness
 * @param messageKey       localized message key
 * @param suggestedFix     optional remediation hint
 * @param systemIssue      optional regulatory configuration issue
 */
public record DataGap(
        String code,
        Category category,
        ValidationDiagnostic.Severity severity,
        String entityType,
        Long entityId,
        String field,
        boolean blocking,
        String messageKey,
        String suggestedFix,
        RegulatoryConfigurationIssue systemIssue
) {
    /**
     * Form for gaps without a regulatory configuration issue, which then stays null.
     */
    public DataGap(String code, Category category, ValidationDiagnostic.Severity severity, String entityType,
                   Long entityId, String field, boolean blocking, String messageKey, String suggestedFix) {
        this(code, category, severity, entityType, entityId, field, blocking, messageKey, suggestedFix, null);
    }

    /**
     * Planning area used to place a gap, separate from severity and blocking.
     */
    public enum Category {
        PROJECTION_SETUP,
        HOUSEHOLD,
        CASHFLOW,
        ASSUMPTION,
        GENERAL
    }
}
