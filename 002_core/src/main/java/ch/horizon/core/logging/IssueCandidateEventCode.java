/*
 * The structured log formatter looks codes up by name to fix an event's category, permit the
 * issue_candidate actionability and compute an error fingerprint; a code not listed here gets none
 * of these.
 */
package ch.horizon.core.logging;

import java.util.Arrays;
import java.util.Optional;

/**
 * The closed set of issue candidate event codes, each mapped to its log
 * category.
 */
public enum IssueCandidateEventCode {

    UNHANDLED_HTTP_EXCEPTION("http"),
    UNHANDLED_VAADIN_EXCEPTION("vaadin"),
    SMTP_DELIVERY_FAILED("mail"),
    CSP_NEEDS_REVIEW("csp"),
    SIMULATION_EXECUTION_FAILED("finance"),
    PORTFOLIO_VALUE_UPDATE_FAILED("finance"),
    PORTFOLIO_TYPE_CHANGE_FAILED("finance"),
    PORTFOLIO_CURRENCY_ASSIGNMENT_FAILED("finance"),
    PORTFOLIO_ASSET_ALLOCATION_UPDATE_FAILED("finance"),
    FEATURE_ENTITLEMENT_LOOKUP_FAILED("authorization"),
    DASHBOARD_PROVIDER_FAILED("dashboard"),
    PORTFOLIO_VIEW_OPERATION_FAILED("finance"),
    PRIVACY_REQUEST_SUBMISSION_FAILED("privacy"),
    AUTHENTICATION_FLOW_FAILED("authentication"),
    MAIL_TEMPLATE_RENDER_FAILED("mail");

    private final String category;

    IssueCandidateEventCode(String category) {
        this.category = category;
    }

    public String category() {
        return category;
    }

    static Optional<IssueCandidateEventCode> fromEventCode(String eventCode) {
        // Exact, case-sensitive match on the constant name through a linear scan:
        // SMTP_DELIVERY_FAILED matches, smtp_delivery_failed gives empty, and a null code also
        // gives empty.
        return Arrays.stream(values())
                .filter(candidate -> candidate.name().equals(eventCode))
                .findFirst();
    }
}
