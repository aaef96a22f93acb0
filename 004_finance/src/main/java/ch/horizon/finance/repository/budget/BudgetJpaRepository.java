package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.budget.Budget;

/**
 * JPA repository interface for {@link Budget}
 *
 * @see BaseRepository
 * @see BudgetJpaRepositoryImpl
 */
public interface BudgetJpaRepository extends BaseRepository<Budget> {
}
