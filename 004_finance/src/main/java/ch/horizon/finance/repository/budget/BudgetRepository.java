package ch.horizon.finance.repository.budget;

/**
 * Repository interface for {@link Budget}.
 */
public interface BudgetRepository extends BudgetJpaRepository {
}
