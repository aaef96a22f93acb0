/*
 * Unchecked exception, as a subclass of IllegalStateException, that carries a
 * RegulatoryConfigurationIssue naming which configuration was missing.
 */
package ch.horizon.finance.service.strategy;

import ch.horizon.finance.dto.consulting.RegulatoryConfigurationIssue;

/** Raised when a required regulatory configuration is unavailable. */
public final class RegulatoryConfigurationException extends IllegalStateException {

    private final RegulatoryConfigurationIssue issue;

    /**
     * When no issue is given, falls back to kind UNKNOWN with every other detail left null.
     */
    public RegulatoryConfigurationException() {
        this(new RegulatoryConfigurationIssue(RegulatoryConfigurationIssue.Kind.UNKNOWN, null, null, null));
    }

    public RegulatoryConfigurationException(RegulatoryConfigurationIssue issue) {
        super("Required regulatory configuration is unavailable.");
        this.issue = issue;
    }

    public RegulatoryConfigurationIssue issue() {
        return issue;
    }

}
