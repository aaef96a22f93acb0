package ch.horizon.finance.repository.plan;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.plan.FinancialGoal;

/**
 * The FinancialGoalJpaRepository interface is responsible for handling data operations
 * related to the {@link FinancialGoal} entity. It extends the {@link BaseRepository}
 * to leverage standard CRUD operations and custom query methods.
 *
 * This repository provides an abstraction for interacting with the database table that
 * stores financial goals, allowing for seamless integration with the data access layer.
 *
 */
public interface FinancialGoalJpaRepository extends BaseRepository<FinancialGoal> {
}
