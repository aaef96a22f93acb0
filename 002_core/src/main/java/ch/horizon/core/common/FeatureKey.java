package ch.horizon.core.common;

import ch.horizon.core.common.annotation.GeneratedExclude;

/**
 * Canonical vocabulary of resource and feature keys used by the multi-tenant
 * platform.
 * <p>
 * Resource keys (first block) identify counted resources; feature keys
 * (second block) identify boolean feature flags.
 * </p>
 */
@GeneratedExclude
public interface FeatureKey {

    // ── Resource keys ─────────────────────────────────────────────────────────

    /** Number of users. */
    String USER = "USER";

    /** Number of tenants in the platform. */
    String TENANT = "TENANT";

    /** Number of systems owned by a tenant. */
    String SYSTEM = "SYSTEM";

    /** Number of subscriptions held by a customer. */
    String SUBSCRIPTION = "SUBSCRIPTION";

    /** Number of customers held by a partner. */
    String CUSTOMER = "CUSTOMER";

    /** Number of partners held by a tenant. */
    String PARTNER = "PARTNER";

    /** Number of datastores. */
    String DATASTORE = "DATASTORE";

    /** Number of dashboards owned by a user. */
    String DASHBOARD = "DASHBOARD";

    // ── Feature keys ──────────────────────────────────────────────────────────

    /** Budget planning interface (finflow). Boolean feature flag. */
    String FINANCE_BUDGET = "FINANCE_BUDGET";

    /** Portfolio management (finflow). */
    String FINANCE_PORTFOLIO = "FINANCE_PORTFOLIO";

    /** Money-flow diagram (finflow). */
    String FINANCE_MONEY_FLOW_DIAGRAM = "FINANCE_MONEY_FLOW_DIAGRAM";

    /** Retirement projection calculator (finflow). */
    String FINANCE_RETIREMENT_PROJECTION = "FINANCE_RETIREMENT_PROJECTION";

    /** Financial overview / cockpit (finflow). */
    String FINANCE_COCKPIT = "FINANCE_COCKPIT";

    /** Regulatory reporting (finflow). */
    String FINANCE_REGULATORY = "FINANCE_REGULATORY";

    // ── Self-service flags ────────────────────────────────────────────────────

    /** Whether self-registration is enabled for the tenant. */
    String REGISTRATION = "REGISTRATION";

    /** Whether self-service password reset is enabled for the tenant. */
    String PASSWORD_RESET = "PASSWORD_RESET";

    // ── Subscription feature keys ─────────────────────────────────────────────

    /** Storage quota in megabytes. */
    String STORAGE_MB = "storage_mb";

    /** Storage quota in gigabytes. */
    String STORAGE_GB = "storage_gb";

    /** Maximum number of users in the tenant. */
    String MAX_USERS = "max_users";

    /** Custom-branding feature flag. */
    String CUSTOM_BRANDING = "custom_branding";

    /** Premium-support feature flag. */
    String PREMIUM_SUPPORT = "premium_support";
}
