/*
 * Fixed listener order values for tenant cleanup. A lower value runs earlier, so finance cleanup
 * runs before customer, partner and subscription cleanup.
 */
package ch.horizon.tenant.event;

import org.springframework.core.Ordered;

public final class TenantCleanupOrder {

    public static final int FINANCE = Ordered.HIGHEST_PRECEDENCE + 10;
    public static final int CUSTOMER = Ordered.HIGHEST_PRECEDENCE + 20;
    public static final int PARTNER = Ordered.HIGHEST_PRECEDENCE + 30;
    public static final int SUBSCRIPTION = Ordered.HIGHEST_PRECEDENCE + 40;

    private TenantCleanupOrder() {
    }
}
