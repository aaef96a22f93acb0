package ch.horizon.finance.repository.budget;

/**
 * Repository interface for {@link BudgetAccount}.
 */
public interface BudgetAccountRepository extends BudgetAccountJpaRepository {
}
