package ch.horizon.finance.repository.cashflow;

import ch.horizon.core.data.base.repository.BaseRepository;
import ch.horizon.finance.model.cashflow.RecurringStream;

/**
 * JPA repository interface for {@link RecurringStream}
 *
 * @see BaseRepository
 * @see RecurringStreamJpaRepositoryImpl
 */
public interface RecurringStreamJpaRepository extends BaseRepository<RecurringStream> {
}
