package ch.horizon.finance.repository.budget;

/**
 * Repository interface for {@link BudgetCategory}.
 */
public interface BudgetCategoryRepository extends BudgetCategoryJpaRepository {
}
