package ch.horizon.finance.repository.plan;

import ch.horizon.finance.model.plan.FinancialPlan;

import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Represents a repository interface for managing {@link FinancialPlan} entities.
 * Extends {@link FinancialPlanJpaRepository} to inherit standard CRUD operations
 * and specialized query methods provided by the base repository.
 */
@Repository
public interface FinancialPlanRepository extends FinancialPlanJpaRepository {

    /**
     * Retrieves a list of {@link FinancialPlan} entities that match a given tenant identifier
     * and filters records based on the start of the provided name string.
     *
     * @param tenantId the identifier of the tenant whose financial plans are to be retrieved
     * @param name the starting portion of the name string to search for in the financial plans
     * @return a list of {@link FinancialPlan} entities that match the specified tenant ID
     *         and name prefix criteria
     */
    List<FinancialPlan> findAllByTenantIdAndNameStartingWith(Long tenantId, String name);
}
