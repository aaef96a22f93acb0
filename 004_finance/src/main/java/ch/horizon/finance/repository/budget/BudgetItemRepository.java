package ch.horizon.finance.repository.budget;

/**
 * Repository interface for {@link BudgetItem}.
 */
public interface BudgetItemRepository extends BudgetItemJpaRepository {
}
