/*
 * Adds a tenant-scoped prefix search for employment incomes to the JPA repository contract.
 */
package ch.horizon.finance.repository.cashflow;

import ch.horizon.finance.model.cashflow.EmploymentIncome;

import java.util.List;

/**
 * Repository interface for {@link EmploymentIncome}.
 */
public interface EmploymentIncomeRepository extends EmploymentIncomeJpaRepository {
    
    /**
     * Derived from its name, it requires an equal tenantId and a definition name that starts with
     * the prefix, so "Sal" matches "Salary".
     */
    List<EmploymentIncome> findAllByTenantIdAndDefinitionNameStartingWith(Long tenantId, String definitionName);
}
