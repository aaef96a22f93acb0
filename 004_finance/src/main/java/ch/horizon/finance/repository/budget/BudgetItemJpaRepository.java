package ch.horizon.finance.repository.budget;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.budget.BudgetItem;

/**
 * JPA repository interface for {@link BudgetItem}
 *
 * @see BaseRepository
 * @see BudgetItemJpaRepositoryImpl
 */
public interface BudgetItemJpaRepository  extends BaseRepository<BudgetItem> {
}
