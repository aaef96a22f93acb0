/*
 * Abstraction that reports the current tenant's id, or an empty Optional.
 */
package ch.horizon.core.data.base.util;

import java.util.Optional;

public interface TenantProvider {
    Optional<Long> getCurrentTenantId();
}
