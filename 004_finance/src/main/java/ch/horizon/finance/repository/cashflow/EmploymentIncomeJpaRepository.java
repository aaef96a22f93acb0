package ch.horizon.finance.repository.cashflow;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.cashflow.EmploymentIncome;

/**
 * JPA repository interface for {@link EmploymentIncome}
 *
 * @see BaseRepository
 * @see EmploymentIncomeJpaRepositoryImpl
 */
public interface EmploymentIncomeJpaRepository extends BaseRepository<EmploymentIncome> {
}
