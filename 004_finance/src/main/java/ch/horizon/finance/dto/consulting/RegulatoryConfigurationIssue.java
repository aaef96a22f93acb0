/*
 * Regulatory configuration problem identified by kind and key, with a requested year and a
 * configured year.
 */
package ch.horizon.finance.dto.consulting;

public record RegulatoryConfigurationIssue(
    Kind kind,
    String key,
    Integer requestedYear,
    Integer configuredYear
) {
    public enum Kind {
        PARAMETER_SET,
        PARAMETER_VALUE,
        TAX_TARIFF,
        TAX_BRACKETS,
        UNKNOWN
    }

    /**
     * Returns a copy with only requestedYear replaced.
     */
    public RegulatoryConfigurationIssue forYear(int year) {
        return new RegulatoryConfigurationIssue(kind, key, year, configuredYear);
    }
}
