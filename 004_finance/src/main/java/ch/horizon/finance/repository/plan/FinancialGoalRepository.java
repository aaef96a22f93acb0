package ch.horizon.finance.repository.plan;

import org.springframework.stereotype.Repository;

/**
 * Repository interface for managing {@link FinancialGoal} entities.
 * Extends {@link FinancialGoalJpaRepository} to provide standard CRUD operations and query capabilities
 * specific to financial goals.
 *
 */
@Repository
public interface FinancialGoalRepository extends FinancialGoalJpaRepository {
}
