/*
 * Adds a tenant-scoped prefix search for recurring streams to the JPA repository contract.
 */
package ch.horizon.finance.repository.cashflow;

import ch.horizon.finance.model.cashflow.RecurringStream;

import java.util.List;

/**
 * Repository interface for {@link RecurringStream}.
 */
public interface RecurringStreamRepository extends RecurringStreamJpaRepository {
    
    /**
     * Derived from its name, it requires an equal tenantId and a definition name that starts with
     * the prefix, so "Rent" matches "Rent garage".
     */
    List<RecurringStream> findAllByTenantIdAndDefinitionNameStartingWith(Long tenantId, String definitionName);
}
