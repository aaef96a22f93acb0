/*
 * Holds String feature keys of the kind taken by AppIdentity.isFeatureEnabled, FeatureFlagService
 * and the MenuEntry and FeatureAccess annotations; as compile-time constants they can be used
 * inside annotation attributes.
 */
package ch.horizon.ui.common;

import ch.horizon.core.common.annotation.GeneratedExclude;

@GeneratedExclude
public final class FeatureFlags {

    public static final String FINANCE_BUDGET = "FINANCE_BUDGET";
    public static final String DASHBOARD = "DASHBOARD";

    public static final String REGISTRATION = "REGISTRATION";
    public static final String PASSWORD_RESET = "PASSWORD_RESET";

    /**
     * The administration and module keys below store a shorter string than their constant name, so
     * USER_MANAGEMENT compares as "USER"; match on the value, not the name.
     */
    public static final String USER_MANAGEMENT = "USER";
    public static final String TENANT_MANAGEMENT = "TENANT";
    public static final String SYSTEM_ADMINISTRATION = "SYSTEM";
    public static final String SUBSCRIPTION_MANAGEMENT = "SUBSCRIPTION";

    public static final String CUSTOMER_MODULE = "CUSTOMER";
    public static final String PARTNER_MODULE = "PARTNER";
    public static final String DATASTORE_MODULE = "DATASTORE";

    public static final String FINANCE_PORTFOLIO = "FINANCE_PORTFOLIO";
    public static final String FINANCE_MONEY_FLOW_DIAGRAM = "FINANCE_MONEY_FLOW_DIAGRAM";
    public static final String FINANCE_RETIREMENT_PROJECTION = "FINANCE_RETIREMENT_PROJECTION";
    public static final String FINANCE_COCKPIT = "FINANCE_COCKPIT";
    public static final String FINANCE_REGULATORY = "FINANCE_REGULATORY";

    private FeatureFlags() {
        // util
    }

}
